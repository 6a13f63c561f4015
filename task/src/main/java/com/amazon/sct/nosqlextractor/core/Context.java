/*
 * Bundles the per-task services (thread pools, restorer, caretaker, statistics, S3 carrier,
 * temporary storage and the two JSON constructors) around a logger, settings and task descriptor
 * taken from the Builder. The constructor passes itself to each factory while it is still running,
 * so every service may read only the fields assigned before it, and the order of those steps must
 * be kept. After the services exist, the settings are flushed.
 */
package com.amazon.sct.nosqlextractor.core;

import com.amazon.sct.nosqlextractor.concurrency.ThreadProvider;
import com.amazon.sct.nosqlextractor.core.memento.Caretaker;
import com.amazon.sct.nosqlextractor.core.memento.Restorer;
import com.amazon.sct.nosqlextractor.core.task.TaskDescriptor;
import com.amazon.sct.nosqlextractor.environment.ServiceEnvironment;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.processor.terminal.JsonMetadataConstructor;
import com.amazon.sct.nosqlextractor.processor.terminal.JsonTableMappingConstructor;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage.TemporaryStorage;
import com.amazon.sct.nosqlextractor.s3carrier.S3CarrierManager;
import com.amazon.sct.nosqlextractor.service.settings.TaskSettings;
import com.amazon.sct.nosqlextractor.statistics.StatisticEngine;

public final class Context {

    /**
     * Placeholder whose fields are all null; every getter on it returns null.
     */
    public static final Context EMPTY = new Context();

    private final Logger logger;
    private final TaskSettings settings;
    private final TaskDescriptor taskDescriptor;
    private final Restorer restorer;
    private final Caretaker caretaker;
    private final StatisticEngine statistic;

    private final ThreadProvider threadProvider;
    private final S3CarrierManager s3CarrierManager;
    private final TemporaryStorage storage;

    private final JsonMetadataConstructor metadataConstructor;
    private final JsonTableMappingConstructor mappingConstructor;

    private Context(Builder builder) {
        logger = builder.logger;
        settings = builder.settings;
        taskDescriptor = builder.taskDescriptor;
        // ThreadProvider reads getLogger(), and the caretaker below reads the settings and
        // getThreadProvider(), so logger, settings and the thread provider must be assigned before
        // them.
        threadProvider = ThreadProvider.of(this);
        restorer = Restorer.of(this);
        caretaker = Caretaker.of(this);
        // Statistics come from the restorer, so the restorer must be created first. A saved engine
        // is restarted with runEngineLoop(this) and its result kept; otherwise a fresh engine is
        // made.
        StatisticEngine statisticEngine = getRestorer().getStatisticEngine();
        if (statisticEngine != null) {
            this.statistic = statisticEngine.runEngineLoop(this);
        } else {
            this.statistic = StatisticEngine.of(this);
        }
        s3CarrierManager = S3CarrierManager.of(this);
        storage = TemporaryStorage.getStorage(this);
        metadataConstructor = JsonMetadataConstructor.init(this);
        mappingConstructor = JsonTableMappingConstructor.init(this);

        // A failed flush is logged as a critical task error and does not abort construction, so
        // the context is still returned.
        try {
            getSettings().flush();
        } catch (Exception e) {
            logger.TASK.writeCriticalError(e);
        }
    }

    /**
     * Used only for EMPTY; builds no services and starts no threads.
     */
    private Context() {
        this.logger = null;
        this.settings = null;
        this.taskDescriptor = null;
        this.threadProvider = null;
        this.restorer = null;
        this.caretaker = null;
        this.statistic = null;
        this.s3CarrierManager = null;
        this.storage = null;
        this.metadataConstructor = null;
        this.mappingConstructor = null;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Three labelled lines, with labels padded to a common width; the environment text comes
        // from ServiceEnvironment rather than from this context.
        sb.append("   settings:").append(getSettings()).append(System.lineSeparator())
                .append("environment:").append(ServiceEnvironment.description()).append(System.lineSeparator())
                .append("  task body:").append(getTaskDescriptor()).append(System.lineSeparator());
        return sb.toString();
    }

    public Logger getLogger() {
        return logger;
    }

    public TaskSettings getSettings() {
        return settings;
    }

    public TaskDescriptor getTaskDescriptor() {
        return taskDescriptor;
    }

    public Restorer getRestorer() {
        return restorer;
    }

    public Caretaker getCaretaker() {
        return caretaker;
    }

    public StatisticEngine getStatistic() {
        return statistic;
    }

    public ThreadProvider getThreadProvider() {
        return threadProvider;
    }

    public S3CarrierManager getS3CarrierManager() {
        return s3CarrierManager;
    }

    public TemporaryStorage getStorage() {
        return storage;
    }

    public JsonMetadataConstructor getMetadataConstructor() {
        return metadataConstructor;
    }

    public JsonTableMappingConstructor getMappingConstructor() {
        return mappingConstructor;
    }

    /**
     * Builder for the construction of task context
     */
    public static final class Builder {

        /**
         * build() does not check these; the constructor passes whatever is set, null included,
         * straight to the services.
         */
        private TaskSettings settings;
        private TaskDescriptor taskDescriptor;
        private Logger logger;

        private Builder() {
        }

        public Builder setSettings(TaskSettings settings) {
            this.settings = settings;
            return this;
        }

        public Builder setTaskDescriptor(TaskDescriptor taskDescriptor) {
            this.taskDescriptor = taskDescriptor;
            return this;
        }

        public Builder setLogger(Logger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * Each call makes a new Context, and with it new pools and a new caretaker thread, so a
         * builder used twice yields two independent task contexts.
         */
        public Context build() {
            return new Context(this);
        }
    }
}
