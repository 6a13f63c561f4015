/*
 * Runs one extraction task from build to deletion. The builder checks the settings and node
 * versions and builds a context. Create or recovery turns each table found into a processor. Start
 * checks file access on the target nodes, estimates sizes and launches the main-data pass on the
 * main executor. A chain of completion stages then waits for every processor, uploads two mapping
 * files, switches the phase to CDC and loops over incremental backups while the state is running.
 * setState is the only writer of the state: it holds one lock, wakes waiters and hands each new
 * state to the caretaker. A separate updater copies JMX credentials into matching nodes and
 * flushes the settings.
 */
package com.amazon.sct.nosqlextractor.core;

import com.amazon.sct.nosqlextractor.CassandraDatabaseUtils;
import com.amazon.sct.nosqlextractor.concurrency.ThreadProvider;
import com.amazon.sct.nosqlextractor.core.task.TaskDescriptor;
import com.amazon.sct.nosqlextractor.core.task.TaskNodeDescription;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.processor.TableProcessor;
import com.amazon.sct.nosqlextractor.processor.TableProcessorState;
import com.amazon.sct.nosqlextractor.service.settings.TaskSettings;
import com.amazon.sct.nosqlextractor.services.configuration.objectinfo.ObjectInfoProvider;
import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;
import com.amazon.sct.nosqlextractor.services.validator.TaskPredefineValidator;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

/**
 * Drives one extraction task: one TableProcessor per table, a main-data pass, then a repeating
 * incremental-backup pass. State reads and writes go through sync, so waiters can be woken on each
 * change.
 */
public final class ExtractionTask {

    /**
     * Comes from the descriptor's task ID through the builder; TaskUpdate compares against it, and
     * it names the task folder removed on delete.
     */
    private final String taskID;
    private final Context context;
    private final Logger logger;

    /**
     * Filled by registerObjectInfo with one processor per table. Every pass, wait loop, stop and
     * resume walks this list in order.
     */
    private final List<TableProcessor> participant = new ArrayList<>();

    private ThreadProvider threadProvider;
    /**
     * Assigned only inside setState under sync; being volatile lets the backup loop read it
     * without taking the lock.
     */
    private volatile TaskState state;
    /**
     * Null until a file-access check fails or an attempt throws. It then holds that check's error
     * lines or the latest exception text.
     */
    private volatile List<String> msgs;
    /**
     * MAIN_FLOW from construction until prepareCDCProcess switches it to CDC_FLOW; status reports
     * it.
     */
    private volatile TaskPhase phase;


    private final Object sync = new Object();
    private final Gson printer = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Stays null until startProcesses builds the chain; resume uses the null to decide between
     * building the chain and resuming existing processors.
     */
    private CompletableFuture<Void> processesStorage;

    private ExtractionTask(String taskName, Context context) {

        this.taskID = taskName;
        this.context = context;
        logger = context.getLogger();
        this.threadProvider = context.getThreadProvider();
        // The first state is taken from the context's restorer, not a fixed value, and it passes
        // through setState, so it is logged and registered like any later change.
        setState(context.getRestorer().getTaskState());
        phase = TaskPhase.MAIN_FLOW;
    }

    public TaskState getState() {
        synchronized (sync) {
            return state;
        }
    }

    public List<String> getMsgs() {
        synchronized (sync) {
            return msgs;
        }
    }

    void setState(TaskState state) {
        synchronized (sync) {
            TaskState previous = this.state;
            this.state = state;
            // Wakes every thread blocked in waitForState so each one rechecks against the new
            // value.
            sync.notifyAll();
            if (previous != null) {
                logger.TASK.writeInfo("Extraction task [%s] is changing state. Previous [%s] current [%s]", taskID, previous, state);
            } else {
                logger.TASK.writeInfo("Extraction task [%s] is changing state. Current state [%s]", taskID, state);
            }
            // Every call registers, including one that sets the same state again.
            context.getCaretaker().register(state);
        }
    }

    void waitForState(TaskState withState) throws InterruptedException {
        synchronized (sync) {
            // The loop is needed because wait also returns for unrelated state changes or
            // spuriously. There is no timeout, so a state that is never reached blocks the caller
            // indefinitely.
            while (true) {
                if (this.state == withState) {
                    return;
                }
                sync.wait();
            }
        }
    }

    private CompletableFuture[] extractMainData() {
        logger.TASK.writeInfo("The analysis of main data files for all tables - started.");
        // Each table's mainExtraction goes through runProcess, so a failing table is handled by
        // newAttempt instead of making the combined future fail.
        return participant.stream().map(container -> runProcess.apply(container::mainExtraction))
                          .toArray(CompletableFuture[]::new);
    }

    private Runnable listenBackupsData() {
        return () -> {
            // If a check fails, the task is set to FAILED and the errors are recorded; whether
            // looping then continues depends on isRunning for FAILED.
            while (state.isRunning()) {
                int result =  0;
                // The false flag differs from the true passed in start, so the recurring check and
                // the startup check can behave differently.
                List<String> permissionError = TaskPredefineValidator.fileAvailability(context.getSettings()
                                                                                               .getTarget_nodes(), taskID, false);
                if (permissionError.size() > 0) {
                    setState(TaskState.FAILED);
                    msgs = permissionError;
                } else {
                    logger.TASK.writeInfo("The regular phase of search and analysis new incremental-backup files was started.");
                    // Every processor's backupsExtraction is submitted at once, then mapper blocks
                    // on each in turn and sums them: tables returning 0, 2 and 0 give 2.
                    result = participant.stream().map(newIncrement -> runProcess.apply(newIncrement::backupsExtraction))
                            .mapToInt(mapper).sum();
                    logger.TASK.writeInfo("The phase of search and analysis was completed.");
                }
                try {
                    // Sleeps the settings' sleep minutes only when nothing was found. result also
                    // stays 0 after a failed file check. A productive round is followed at once by
                    // another.
                    if (result == 0) {
                        TimeUnit.MINUTES.sleep(context.getSettings().getSleep_mode());
                    }
                } catch (InterruptedException e) {
                    logger.TASK.writeCriticalError(e);
                }
            }
        };
    }

    /**
     * Blocks until one table's pass finishes. A failed or interrupted pass, or one whose future the
     * retry completed with null, counts as 0 found items.
     */
    private ToIntFunction<CompletableFuture<Integer>> mapper = process -> {
        try {
            return Objects.requireNonNullElse(process.get(), 0);
        } catch (InterruptedException | ExecutionException e) {
            // Uses the agent-wide logger rather than this task's logger.
            Logger.AGENT.writeCriticalError(e);
        }
        return 0;
    };

    /**
     * threadProvider is read when the lambda runs, not when the field is initialised, so the value
     * the constructor assigns is the one used. exceptionally only swaps an exception for
     * newAttempt's result.
     */
    private Function<Supplier<Integer>, CompletableFuture<Integer>> runProcess =
            process -> CompletableFuture.supplyAsync(process, threadProvider.getMainExecutor())
            .exceptionally(newAttempt(process));

    /**
     * On a failure the task shows FAILED for the sleep period, then returns to RUNNING, unless it
     * is stopping, stopped or deleted meanwhile, and submits the same work again. The original
     * future completes with null, and the new attempt's future is not returned to the caller.
     */
    private Function<Throwable, ? extends Integer> newAttempt(Supplier<Integer> process) {
        return throwable -> {
            setState(TaskState.FAILED);
            logger.TASK.writeCriticalError("Warning! An exception was noted when the extract of the data was " +
                    "processing in the table!The reason [%s]. An attempt is made to re-extract.", throwable);
            logger.TASK.writeCriticalError(throwable);
            msgs = Collections.singletonList(throwable.toString());
            logger.TASK.writeDebug(throwable);
            try {
                // Sleeps the descriptor's sleep minutes, which may differ from the settings' value
                // used by the backup loop.
                TimeUnit.MINUTES.sleep(context.getTaskDescriptor().getSleepMode());
            } catch (InterruptedException e) {
                logger.TASK.writeCriticalError(e);
            }
            // A stop or delete meanwhile keeps its state. The new attempt waits in the paused
            // processor until the task is resumed, and is dropped when the task is deleted.
            if (getState().ordinal() < TaskState.STOPPING.ordinal()) {
                setState(TaskState.RUNNING);
            }
            if (getState() != TaskState.DELETING) {
                // The retry goes through runProcess again, so a retry that fails is retried in
                // turn, with no limit on attempts.
                runProcess.apply(process);
            }
            return null;
        };
    }

    public void create() throws Exception {
        // The tables are registered first: if none are found, the call throws after setting
        // FAILED, and CREATED is never set.
        registerObjectInfo();
        logger.TASK.writeInfo("ExtractionTask [%s] was ready to start.", taskID);
        setState(TaskState.CREATED);
        context.getStatistic().create();
    }

    /**
     * Only rebuilds the processors; the state restored by the constructor and the statistics are
     * left untouched.
     */
    void recovery() throws Exception {
        registerObjectInfo();
        logger.TASK.writeInfo("ExtractionTask [%s] recovery process was started.", taskID);
    }

    private void registerObjectInfo() throws Exception {
        CopyOnWriteArraySet<ObjectInfo> dataTables = ObjectInfoProvider.findInfo(context);
        // State becomes FAILED before the throw, so status reports the failure even though the
        // caller gets the exception.
        if (dataTables.isEmpty()) {
            setState(TaskState.FAILED);
            throw new UnsupportedOperationException("Data-tables was not found.");
        }
        logger.TASK.writeTrace("Ready to extraction %s data-tables.", dataTables.size());
        for (ObjectInfo each : dataTables) {
            participant.add(TableProcessor.getBuilder().setContext(context).setObjectInfo(each).build());
        }
    }

    public void start() {
        logger.TASK.writeTrace("Preparation for start extraction process.");
        List<String> permissionError = TaskPredefineValidator.fileAvailability(context.getSettings().getTarget_nodes(),
                taskID, true);

        // Any error aborts start with FAILED set before STARTING. Statistics are not started, and
        // no processes run.
        if (permissionError.size() > 0) {
            setState(TaskState.FAILED);
            msgs = permissionError;
            return;
        }
        // STARTING comes first, then statistics start, sizing and pipeline launch. RUNNING is set
        // as soon as startProcesses returns, before the asynchronous chain finishes.
        setState(TaskState.STARTING);
        context.getStatistic().start();
        evaluateTotalSize();
        startProcesses();
        setState(TaskState.RUNNING);
    }

    private void startProcesses() {
        // allOf completes normally even when tables fail, because runProcess turns failures into
        // null. whenCompleteAsync moves the waiting off the caller onto the default async
        // executor, and the later stages run in order after it. If a stage throws, the chain
        // completes exceptionally and thenRun never starts the backup loop.
        processesStorage = CompletableFuture.allOf(extractMainData())
                                            .whenCompleteAsync(this::isAllSuccessfulComplete)
                                            .whenComplete(this::report)
                                            .whenComplete(this::waitToSuccessfulUpload)
                                            .whenComplete(this::sendMappingFiles)
                                            .whenComplete(this::prepareCDCProcess)
                                            .thenRun(listenBackupsData());
    }

    private void isAllSuccessfulComplete(Void v, Throwable throwable) {
        for (TableProcessor container : participant) {
            while (true) {
                TableProcessorState state = container.getState();
                // A processor passes once it is extraction-complete or cycle-complete. Processors
                // are checked one after another, so the total wait follows the slowest.
                if (state.isExtractionComplete() || state.cycleComplete()) {
                    break;
                }
                try {
                    logger.TASK.writeInfo("Waiting for the end of the extract process for : [%s]." +
                            "The next check will be attempted after [%s] minutes.",
                            container.getObjectInfo().getFullName(), context.getTaskDescriptor().getSleepMode());
                    // The recheck waits the descriptor's sleep minutes. An interrupt is only
                    // logged, and the loop keeps polling.
                    TimeUnit.MINUTES.sleep(context.getTaskDescriptor().getSleepMode());
                } catch (InterruptedException e) {
                    Logger.AGENT.writeCriticalError(e);
                }
            }
        }
    }

    private void evaluateTotalSize() {
        logger.TASK.writeInfo("Preliminary data analysis is started.This may take some time.");
        participant.forEach(TableProcessor::estimateDataSize);
        // size is the number of registered processors, not the number of files.
        long size = participant.size();
        logger.TASK.writeInfo("Preliminary data analysis is successful completed." +
                        "[%s] data files was analyzed.", size);
    }

    private void report(Void v, Throwable throwable) {
        logger.TASK.writeInfo("Analysis and upload to local storage of main data files for all tables was completed.");
    }

    private void waitToSuccessfulUpload(Void v, Throwable throwable) {
        for (TableProcessor container : participant) {
            while (true) {
                TableProcessorState state = container.getState();
                // Stricter than the earlier wait: only cycleComplete passes here, and the state is
                // polled every 10 seconds.
                if (state.cycleComplete()) {
                    break;
                }
                try {
                    TimeUnit.SECONDS.sleep(10);
                } catch (InterruptedException e) {
                    Logger.AGENT.writeCriticalError(e);
                }
            }
        }
    }

    private void sendMappingFiles(Void v, Throwable throwable) {
        logger.TASK.writeInfo("Starting sending table-mappings files to s3.");
        context.getS3CarrierManager().relocateAndWaitComplete(
                new File(context.getSettings().getData_storage().getAbsolutePath(), "Table-mapping.json"));
        context.getS3CarrierManager().relocateAndWaitComplete(
                new File(context.getSettings().getData_storage().getAbsolutePath(), "Defining-External-Tables.json"));
        logger.TASK.writeInfo("table-mappings files successful upload to s3.");
    }

    private void prepareCDCProcess(Void v, Throwable throwable) {

        // Runs after the mapping uploads, so status reports CDC_FLOW only once both files are
        // sent.
        phase = TaskPhase.CDC_FLOW;
        context.getStatistic().switchMode(TaskPhase.CDC_FLOW);
    }

    void stop() {
            logger.TASK.writeTrace("Preparation for stop of extractions processes.");
            // STOPPING is set before the processors stop, so a retry in newAttempt sees it and
            // does not set RUNNING back. STOPPED follows once every processor and the statistics
            // are stopped.
            setState(TaskState.STOPPING);
            for (TableProcessor each : participant) {
                each.stop();
            }
            context.getStatistic().stop();
            setState(TaskState.STOPPED);
            logger.TASK.writeInfo("Executing process was successful stopped.");
    }

    void resume() {
            logger.TASK.writeTrace("Preparation for resume of extractions processes.");
            setState(TaskState.STARTING);
            context.getStatistic().start();
            // A null chain means start never built it, so the whole pipeline is launched;
            // otherwise each existing processor is resumed where it paused.
            if (processesStorage == null) {
                startProcesses();
            } else {
                for (TableProcessor each : participant) {
                    each.resume();
                }
            }
            setState(TaskState.RUNNING);
            logger.TASK.writeInfo("Executing process was successful run.");
    }

    void delete() {
            logger.TASK.writeTrace("Preparation for removal of extractions processes.");
            // DELETING is set first so newAttempt stops resubmitting work. The thread provider is
            // shut down before the folders are removed.
            setState(TaskState.DELETING);
            context.getThreadProvider().shutdown();
            deleteFolders();
    }

    private void deleteFolders() {
        context.getStatistic().delete();
        context.getStorage().delete();
        context.getS3CarrierManager().delete();
        context.getLogger().delete();
        context.getCaretaker().delete();
        context.getSettings().delete();
        // Removes the task folder, agent ID then task ID under the data root, last. File.delete
        // removes only an empty directory, and its result is ignored here.
        Paths.get(AgentSettings.getInstance().getData_root().getAbsolutePath(),
                context.getSettings().getAgent_id(), taskID).toFile().delete();
    }

    String status() {
        // Pretty-prints the statistic built for the current state name and phase name.
        return printer.toJson(context.getStatistic().getStatistic(getState().getName(), phase.getPhaseName()));
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String taskID;
        private AgentSettings settings;
        private TaskDescriptor descriptor;

        private Builder() {

        }

        public Builder setSettings(AgentSettings settings) {
            this.settings = settings;
            return this;
        }

        public Builder setTaskDescriptor(TaskDescriptor descriptor) {
            this.descriptor = descriptor;
            // The task ID is taken from the descriptor; there is no separate setter for it.
            this.taskID = descriptor.getTaskID();
            return this;
        }

        public ExtractionTask build() throws Exception {
            // Both setters must have been called, or a NullPointerException is thrown before any
            // logger or settings are created.
            Objects.requireNonNull(settings);
            Objects.requireNonNull(descriptor);
            Logger logger = Logger.of(settings.getData_root(),
                    ExtractionAgent.getAgent().getAgentID(), taskID, descriptor.getLogLevel());
            logger.TASK.writeTrace("Start build the task[%s] context.", taskID);
            TaskSettings taskSettings = TaskSettings.getBuilder()
                                                            .setAgentSettings(settings)
                                                            .setTaskDescriptor(descriptor)
                                                            .setAgentID(ExtractionAgent.getAgent().getAgentID())
                                                            .build();
            // Node versions are checked before the context exists, so an incompatible node makes
            // build throw and no task is created.
            CassandraDatabaseUtils.validateNodesVersion(taskSettings.getTarget_nodes());
            Context context = Context.getBuilder()
                                     .setTaskDescriptor(descriptor)
                                     .setSettings(taskSettings)
                                     .setLogger(logger).build();
            logger.TASK.writeTrace("Extraction context was successful build.\n[%s]", context.toString());
            return new ExtractionTask(taskID, context);
        }
    }

    public static TaskUpdate getUpdaterFor(String id) {
        return new TaskUpdate(id);
    }

    public static final class TaskUpdate {
        private final String taskID;
        private List<TaskNodeDescription> nodeDescriptions = new ArrayList<>();

        private TaskUpdate(String id) {
            this.taskID = id;
        }

        public String getTaskId() {
            return taskID;
        }

        public TaskUpdate addNodeDescription(TaskNodeDescription description) {
            nodeDescriptions.add(description);
            return this;
        }

        public void update(ExtractionTask task) throws Exception {
            // An updater created for another ID is rejected before any settings are touched.
            if (!task.taskID.equals(getTaskId())) {
                throw new UnsupportedOperationException("Update-ID does not match Task-ID!");
            }
            update(task.context.getSettings());
            task.logger.TASK.writeTrace("Extraction task [%s] was successful update.", task.taskID);
        }

        void update(TaskSettings settings) throws Exception {
            for (NodeInfo each : settings.getTarget_nodes()) {
                for (TaskNodeDescription desc : nodeDescriptions) {
                    // Every description with a matching IP is applied, so if two match the later
                    // one wins. Nodes with no match keep their credentials.
                    if (desc.getIp().equals(each.getIp())) {
                        each.setJmxPassword(desc.getJmxPassword());
                        each.setJmxUsername(desc.getJmxUsername());
                    }
                }
            }
            // Flushes once after all nodes are processed, even when no description matched.
            settings.flush();
        }
    }
}
