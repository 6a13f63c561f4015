/*
 * Sets up per-task logging: shared static subsystem loggers, plus ten instance loggers whose log4j
 * names carry the task ID. The constructor finds the instance loggers by reflection over the
 * class's public fields, gives each a new rolling file appender under dataRoot/agentID/taskID/log,
 * and sets its level. The appenders list keeps them in field-visit order, and close relies on that
 * order to detach them; delete stops them and removes the whole log directory. The static report
 * helpers build multi-line text and write it through AGENT.
 */
package com.amazon.sct.nosqlextractor.logger;

import com.amazon.sct.nosqlextractor.logger.util.FormatUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.OnStartupTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * This class allows a prepare logger, each logger instance created individually
 * and lies on a task. All logger shares one thread-context - task ID
 */
public final class Logger implements AutoCloseable, Closeable {
    /**
     * Shared <b>tname</b> names for created context - task ID.
     */
    static {
        // ThreadContext is per thread, so this sets "tname" to empty only on the thread that loads
        // the class; of() later overwrites it with the task ID on its caller's thread.
        ThreadContext.put("tname", "");
    }

    /**
     * Logger for write application messages, in general, agent is a
     * high-level logging
     */
    public static final SubsystemLogger AGENT = new SubsystemLogger(Subsystem.AGENT);
    /**
     * Logger for write agent-api messages
     */
    public static final SubsystemLogger AGENT_API = new SubsystemLogger(Subsystem.AGENT_API);

    /**
     * Logger for write configurator level messages related with customer
     * configuration etc.
     */
    public static final SubsystemLogger CONFIGURATOR = new SubsystemLogger(Subsystem.CONFIGURATOR);
    /**
     * Logger for write application messages related with provided
     * encryption functionality
     */
    public static final SubsystemLogger CRYPTOGRAPHER = new SubsystemLogger(Subsystem.CRYPTOGRAPHER);

    /**
     * Logger for define messages related with SSH operation
     */
    public static final SubsystemLogger SSH = new SubsystemLogger(Subsystem.SSH);
    /**
     * Logger for define messages related with mount operation
     */
    public static final SubsystemLogger MOUNT = new SubsystemLogger(Subsystem.MOUNT);
    /**
     * Logger for define messages related with statistics calculation
     */
    public static final SubsystemLogger STATISTICS = new SubsystemLogger(Subsystem.STATISTICS);
    /**
     * Logger instance for test purpose
     */
    public static final SubsystemLogger TEST = new SubsystemLogger(Subsystem.TEST);
    /**
     * Built with the task ID, so each is named "<taskID> DATA EXTRACTION <subsystem>", and two
     * Logger objects with the same task ID get the same log4j loggers. Any public final instance
     * field added here must hold a SubsystemLogger, since the constructor and close cast every
     * such field.
     */
    public final SubsystemLogger TASK;
    public final SubsystemLogger SOURCE_DATA_PROVIDER;
    public final SubsystemLogger SUBSTITUTED_PROVIDER;
    public final SubsystemLogger TARGET_DATA_TERMINAL;
    public final SubsystemLogger S3CARRIER;
    public final SubsystemLogger MEMENTO;
    public final SubsystemLogger MAIN_THREAD_POOL;
    public final SubsystemLogger UTILITY_THREAD_POOL;
    public final SubsystemLogger SERVICES_THREAD_POOL;
    public final SubsystemLogger TRANSFER_THREAD_POOL;

    private static final String SEPARATOR = System.lineSeparator();
    private static final String SHIFT = "    ";
    private final Path logRoot;
    /**
     * Holds one appender per instance logger, in the order the fields were visited; close pairs
     * field and appender by this position.
     */
    private final List<RollingFileAppender> appenders = new ArrayList<>();

    /**
     * Every instance field is assigned before the reflection loop below, because f.get(this) must
     * return a built SubsystemLogger; IllegalAccessException comes from that Field.get call.
     */
    public Logger(File dataRoot, String agentID, String taskID, String logLevel) throws IllegalAccessException {
        this.TASK = new SubsystemLogger(taskID, Subsystem.GENERAL);
        this.SOURCE_DATA_PROVIDER = new SubsystemLogger(taskID, Subsystem.SOURCE_DATA_PROVIDER);
        this.SUBSTITUTED_PROVIDER = new SubsystemLogger(taskID, Subsystem.SUBSTITUTED_PROVIDER);
        this.TARGET_DATA_TERMINAL = new SubsystemLogger(taskID, Subsystem.TARGET_DATA_TERMINAL);
        this.S3CARRIER = new SubsystemLogger(taskID, Subsystem.S3CARRIER);
        this.MEMENTO = new SubsystemLogger(taskID, Subsystem.MEMENTO);

        this.MAIN_THREAD_POOL = new SubsystemLogger(taskID, Subsystem.MAIN_THREAD_POOL);
        this.UTILITY_THREAD_POOL = new SubsystemLogger(taskID, Subsystem.UTILITY_THREAD_POOL);
        this.SERVICES_THREAD_POOL = new SubsystemLogger(taskID, Subsystem.SERVICE_THREAD_POOL);
        this.TRANSFER_THREAD_POOL = new SubsystemLogger(taskID, Subsystem.TRANSFER_THREAD_POOL);

        // Example: dataRoot /data, agent "a1", task "t7" gives /data/a1/t7/log, the directory
        // processLogger writes into and delete removes.
        this.logRoot = Paths.get(dataRoot.getAbsolutePath(), agentID, taskID, "log");
        // The level text is parsed before any appender is made, so an unknown one throws first.
        Level level = this.prepareLogLevel(logLevel);
        // getFields yields only public fields, so the mask keeps those whose only other modifier
        // is final: TASK is public final (17), and 17 & ~17 is 0, so it passes; AGENT is public
        // static final (25), leaving the static bit 8, so it is skipped.
        for (Field f : getClass().getFields()) {
            if ((f.getModifiers() & FIELD_IGNORE_MASK) == 0) {
                this.processLogger(logRoot.toString(), f);
                // The level goes only on instance loggers; the static loggers keep whatever level
                // log4j gave them.
                SubsystemLogger customLogger = ((SubsystemLogger) f.get(this));
                customLogger.logger.setLevel(level);
            }
        }

    }

    /*
     * Fields configuration (not static) - context task specific
     */

    private void processLogger(String logPath, Field paramField) {
        paramField.setAccessible(true);
        try {
            org.apache.logging.log4j.core.Logger internalLogger = ((SubsystemLogger) paramField.get(this)).logger;
            // All ten appenders write the same task_session.log, and rolled files go into a
            // year-month subfolder named by time of day. The strategy's first argument caps the
            // kept rolled files at 20, and its settings come from the logger's own log4j
            // configuration.
            RollingFileAppender appender = RollingFileAppender
                    .newBuilder()
                    .withName("RollingFile")
                    .withLayout(buildPatternLayout())
                    .withPolicy(buildTriggeringPolicy())
                    .withStrategy(DefaultRolloverStrategy.createStrategy("20", null, null, String.valueOf(-1), null,
                            true, internalLogger.getContext().getConfiguration()))
                    .withFileName(logPath + "/task_session.log")
                    .withFilePattern(logPath + "/${date:yyyy-MM}/task_session-%d{HH-mm_ss}.log")
                    .build();
            // The appender is recorded before it is started and attached, so each list position
            // matches the field being processed.
            appenders.add(appender);
            appender.start();
            internalLogger.addAppender(appender);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Matching is exact and case-sensitive: WARNING and MANDATORY both become WARN, CRITICAL
     * becomes FATAL, and any other text, such as "warn", throws UnsupportedOperationException; a
     * null argument fails in the String switch with NullPointerException.
     */
    private Level prepareLogLevel(String logLevel) {
        switch (logLevel) {
            case "TRACE":
                return Level.TRACE;
            case "DEBUG":
                return Level.DEBUG;
            case "INFO":
                return Level.INFO;
            case "WARNING":
            case "MANDATORY":
                return Level.WARN;
            case "ERROR":
                return Level.ERROR;
            case "CRITICAL":
                return Level.FATAL;
            case "ALL":
                return Level.ALL;
            case "OFF":
                return Level.OFF;
            default:
                throw new UnsupportedOperationException("Can`t mapping type:" + logLevel);
        }
    }

    /**
     * FIELD_IGNORE_MASK - filter accessible fields by this mask. Only fields
     * declared with exactly the <b>PUBLIC</b> and <b>FINAL</b> modifiers (the
     * task specific instance loggers) pass; static loggers are skipped.
     */
    private static final int FIELD_IGNORE_MASK = ~(Modifier.PUBLIC | Modifier.FINAL);

    /**
     * Each line holds the time with milliseconds, the thread name, the level padded to five
     * characters, the logger name and the message.
     */
    private static PatternLayout buildPatternLayout() {
        return PatternLayout.newBuilder().withPattern("%d{HH:mm:ss.SSS} [%t] %-5level %logger{36} - %msg%n").build();
    }

    /**
     * A file rolls over once it passes 100 MB, or when the appender starts and the existing file
     * holds at least one byte, so each session begins a fresh task_session.log.
     */
    private static TriggeringPolicy buildTriggeringPolicy() {
        return CompositeTriggeringPolicy
                .createPolicy(SizeBasedTriggeringPolicy.createPolicy("100 MB"), OnStartupTriggeringPolicy.createPolicy(1));
    }

    /**
     * The thread context is set before construction, so it stays set to this task ID even if the
     * constructor then throws for an unknown level.
     */
    public static Logger of(File dataRoot, String agentID, String taskID, String logLevel) throws IllegalAccessException {
        ThreadContext.put("tname", taskID);
        return new Logger(dataRoot, agentID, taskID, logLevel);
    }

    /**
     * Detaches and stops the task's appenders; the files stay.
     */
    @Override
    public void close() {
        // The fields are visited in the order the constructor gave them their appenders.
        int index = 0;
        // The index advances only for fields that pass the mask, which keeps it in step with the
        // order in which the constructor added the appenders.
        for (Field f : getClass().getFields()) {
            if ((f.getModifiers() & FIELD_IGNORE_MASK) == 0) {
                try {
                    ((SubsystemLogger) f.get(this)).logger.removeAppender(appenders.get(index++));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        // Stopping comes after detaching, so no logger is left pointing at a stopped appender
        // while this loop runs.
        for (RollingFileAppender appender : appenders) {
            appender.stop();
        }
    }

    /**
     * Allows write environment info.
     */
    public static synchronized void writeEnvironmentInfo() {
        // Synchronized on the class, so reports from different threads are not interleaved. Each
        // report is written twice, once at INFO and once as MANDATORY, which write() turns into
        // DEBUG; which copies appear depends on AGENT's level.
        StringBuilder builder = new StringBuilder("Environment info:").append(SEPARATOR);
        builder.append(SHIFT).append("OS kernel name:").append(System.getProperty("os.name")).append(SEPARATOR);
        builder.append(SHIFT).append("OS kernel version:").append(System.getProperty("os.version")).append(SEPARATOR);
        builder.append(SHIFT).append("OS architecture:").append(System.getProperty("os.arch")).append(SEPARATOR);
        builder.append(SHIFT).append("Java version:").append(System.getProperty("java.version")).append(SEPARATOR);
        builder.append(SHIFT).append("Java VM name:").append(System.getProperty("java.vm.name")).append(SEPARATOR);
        AGENT.write(MessageType.INFO, builder.toString());
        AGENT.write(MessageType.MANDATORY, builder.toString());
    }

    /**
     * Allows write memory info.
     */
    public static synchronized void writeMemoryInfo() {
        StringBuilder builder = new StringBuilder("Memory info:").append(SEPARATOR);

        long max = Runtime.getRuntime().maxMemory();
        long free = Runtime.getRuntime().freeMemory();
        long total = Runtime.getRuntime().totalMemory();
        // Used memory is what the heap has claimed minus its free part: total 512 MB with 200 MB
        // free gives 312 MB, while max is the ceiling the heap may grow to.
        long used = total - free;

        builder.append(SHIFT).append("Used memory: ").append(FormatUtils.memoryAsString(used)).append(";").append(SEPARATOR)
                .append(SHIFT).append("Free memory: ").append(FormatUtils.memoryAsString(free)).append(";").append(SEPARATOR)
                .append(SHIFT).append("Total memory: ").append(FormatUtils.memoryAsString(total)).append(";").append(SEPARATOR)
                .append(SHIFT).append("Maximum memory: ").append(FormatUtils.memoryAsString(max)).append(";").append(SEPARATOR);

        AGENT.write(MessageType.INFO, builder.toString());
        AGENT.write(MessageType.MANDATORY, builder.toString());
    }

    /**
     * Allows write info about loaded libraries in running session.
     */
    public static synchronized void writeLibraryInfo() {
        StringBuilder builder = new StringBuilder();
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        // Only URLs whose path contains ".jar" are listed, each cut to the text after its last
        // slash, so /opt/lib/x.jar shows as x.jar.
        URL[] urls = (((URLClassLoader) classLoader).getURLs());
        builder.append("Library list: ").append(SEPARATOR);
        for (URL url : urls) {
            String path = url.getPath();
            if (path.contains(".jar")) {
                builder.append(SHIFT).append(path.substring(path.lastIndexOf("/") + 1)).append(SEPARATOR);
            }
        }
        AGENT.write(MessageType.INFO, builder.toString());
        AGENT.write(MessageType.MANDATORY, builder.toString());
    }

    /**
     * Allows stop and delete current logs
     */
    public void delete() {
        // The appenders are stopped first so their files are closed before the walk deletes them;
        // they stay attached to their loggers.
        for (RollingFileAppender appender : appenders) {
            appender.stop();
        }
        try {
            // Files are deleted as they are visited and each directory after its contents, so
            // subfolders go deepest first and logRoot itself goes last.
            Files.walkFileTree(logRoot, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // An IOException, such as a missing logRoot or a file that cannot be deleted, ends the
            // walk and is written at FATAL through AGENT instead of being thrown.
            AGENT.writeCriticalError(e);
        }
    }
}
