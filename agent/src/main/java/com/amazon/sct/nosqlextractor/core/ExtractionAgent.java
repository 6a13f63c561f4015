/*
 * Drives the extraction tasks of one agent process. Task operations look up the task by ID,
 * compare its TaskState ordinal with the allowed range and delegate to ExtractionTask, answering
 * with an ActionResult. Several of them move the AgentStatus: RUNNING once a task is created,
 * ACTIVE when the last one is removed, and FAILED on start or recovery errors. Registration ties
 * the agent ID to this host's IP through AgentTopologyUtil. getRegistrar takes a lock that
 * Registrar.registrants releases, so the two are used as a pair, and needRecovery reuses a
 * recorded ID to enter RECOVERING.
 */
package com.amazon.sct.nosqlextractor.core;

import com.amazon.sct.nosqlextractor.core.task.TaskDescriptor;
import com.amazon.sct.nosqlextractor.core.task.TaskNodeDescription;
import com.amazon.sct.nosqlextractor.environment.ServiceEnvironment;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;
import com.amazon.sct.nosqlextractor.services.configuration.settings.S3BucketSettings;
import com.amazon.sct.nosqlextractor.services.configuration.settings.SettingsProvider;
import com.amazon.sct.nosqlextractor.services.validator.TaskPredefineValidator;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide singleton holding the tasks by ID and the agent state. state and agentID are
 * guarded by sync.
 */
public final class ExtractionAgent {

    private final Object sync = new Object();

    /**
     * Empty until a Registrar registers an ID; unregister sets it back to empty.
     */
    private String agentID = "";

    /**
     * Read once at construction and passed to every task built.
     */
    private AgentSettings settings;

    private ExtractionAgent() {
        settings = SettingsProvider.getInstance().getCurrentProjectSettings();
    }

    private static final ExtractionAgent AGENT = new ExtractionAgent();
    /**
     * Keeps task IDs in sorted order; tasks are added, looked up and removed from several threads.
     */
    private final Map<String, ExtractionTask> tasks = new ConcurrentSkipListMap<>();
    private volatile AgentStatus state = AgentStatus.UNKNOWN;

    public String getVersion() {
        return ServiceEnvironment.getAgentVersion();
    }

    public AgentStatus getState() {
        synchronized (sync) {
            return state;
        }
    }

    void setState(final AgentStatus state) {
        // Returning early skips both the notify and the log when the state does not change.
        if (getState() == state) return;
        synchronized (sync) {
            AgentStatus previous = this.state;
            this.state = state;
            // Wakes the threads blocked in waitForState so they recheck the state.
            sync.notifyAll();
            Logger.AGENT.writeInfo("Extraction agent`s state is change. Previous [%s] current [%s]", previous, state);
        }
    }

    /**
     * Blocks until the agent is in exactly this state; the loop waits again after spurious wakeups
     * or changes to other states.
     */
    void waitForState(final AgentStatus state) throws InterruptedException {
        synchronized (sync) {
            while (this.state != state) sync.wait();
        }
    }

    public static ExtractionAgent getAgent() {
        return AGENT;
    }

    public ActionResult createTask(final TaskDescriptor taskDescriptor) {
        String msg;
        try {
            buildAndCreateTask(taskDescriptor);
            // The agent counts as RUNNING as soon as one task is created, before that task starts.
            setState(AgentStatus.RUNNING);
        } catch (Throwable e) {
            Logger.AGENT.writeCriticalError(e);
            msg = e.getMessage();
            // An exception without a message falls back to its cause's text, then to its own
            // toString, so the FAILED result has some text.
            if (msg == null) msg = e.getCause() != null ? e.getCause().toString() : e.toString();
            return new ActionResult(ActionResult.Status.FAILED, msg);
        }
        return new ActionResult(ActionResult.Status.SUCCESSFUL, "");
    }

    ExtractionTask buildAndCreateTask(final TaskDescriptor descriptor) throws Exception {
        ExtractionTask task = ExtractionTask.getBuilder().setSettings(settings).setTaskDescriptor(descriptor).build();
        // The task enters the map only after create succeeds, so a failed create leaves no entry;
        // a repeated ID replaces the earlier task.
        task.create();
        tasks.put(descriptor.getTaskID(), task);
        return task;
    }

    ExtractionTask buildAndRecoveryTask(final TaskDescriptor descriptor) throws Exception {
        ExtractionTask task = ExtractionTask.getBuilder().setSettings(settings).setTaskDescriptor(descriptor).build();
        task.recovery();
        tasks.put(descriptor.getTaskID(), task);
        return task;
    }

    public void continueTasksExecution() {
        // The skip-list map's key iteration is weakly consistent, so tasks added or removed by
        // other threads during the loop do not break it.
        for (String taskID : tasks.keySet()) {
            if (tasks.get(taskID).getState().isRunning() && startTask(taskID).isSuccessful())
                setState(AgentStatus.RUNNING);
        }
    }

    public ActionResult startTask(final String taskID) {
        // Callers must pass an ID the agent holds (see isContainTask); the lookup result is used
        // directly here and in the other task operations.
        ExtractionTask task = tasks.get(taskID);
        // States declared at or after STARTING in TaskState are refused, so only states declared
        // before it can be started.
        if (task.getState().ordinal() >= TaskState.STARTING.ordinal())
            return new ActionResult(ActionResult.Status.FAILED, "Task can`t be start!Current status:" + task.getState());
        try {
            task.start();
        } catch (Throwable e) {
            // A start failure marks the whole agent FAILED, not only the task.
            setState(AgentStatus.FAILED);
            return new ActionResult(ActionResult.Status.FAILED, e.getMessage());
        }
        return new ActionResult(ActionResult.Status.SUCCESSFUL);
    }

    public ActionResult stopTask(String taskID) {
        ExtractionTask task = tasks.get(taskID);
        if (task.getState().ordinal() != TaskState.RUNNING.ordinal())
            return new ActionResult(ActionResult.Status.FAILED, "Task can`t be stop!Current status:" + task.getState());
        task.stop();
        return new ActionResult(ActionResult.Status.SUCCESSFUL);
    }

    public ActionResult recoveryTasks() {
        List<String> errors = null;
        try {
            errors = AgentRecoveryUtil.recoveryTasks();
            // Each error is a bracketed task ID, for example two tasks give ["[t1]", "[t7]"], and
            // the agent waits for updates carrying their credentials.
            if (errors.size() > 0) {
                setState(AgentStatus.WAITING_FOR_RECOVERY);
                return new ActionResult(ActionResult.Status.FAILED, errors);
            }
        } catch (Throwable e) {
            setState(AgentStatus.FAILED);
            return new ActionResult(ActionResult.Status.FAILED, e.getMessage());
        }
        // With no recovered tasks the agent is ACTIVE; with any, it is RUNNING.
        setState(tasks.isEmpty() ? AgentStatus.ACTIVE : AgentStatus.RUNNING);
        return new ActionResult(ActionResult.Status.SUCCESSFUL, "");
    }

    public ActionResult updateTasks(List<ExtractionTask.TaskUpdate> updates) {
        try {
            // Updates stop at the first failure; the ones before it stay applied. A task that
            // waits for its password since recovery is recovered with it.
            for (ExtractionTask.TaskUpdate update : updates) {
                if (tasks.containsKey(update.getTaskId())) update.update(tasks.get(update.getTaskId()));
                else AgentRecoveryUtil.recoveryTask(update);
            }
            // Leaves the waiting state only when at least one task now exists.
            if (getState() == AgentStatus.WAITING_FOR_RECOVERY && !tasks.isEmpty()) setState(AgentStatus.RUNNING);
        } catch (Throwable e) {
            return new ActionResult(ActionResult.Status.FAILED, e.getMessage());
        }
        return new ActionResult(ActionResult.Status.SUCCESSFUL, "");
    }

    public ActionResult resumeTask(final String taskID) {
        ExtractionTask task = tasks.get(taskID);
        // Resume is allowed only from RUNNING or STOPPED.
        if (task.getState().ordinal() != TaskState.RUNNING.ordinal() && task.getState().ordinal() != TaskState.STOPPED.ordinal())
            return new ActionResult(ActionResult.Status.FAILED, "Task can`t be resume!Current status:" + task.getState());
        task.resume();
        return new ActionResult(ActionResult.Status.SUCCESSFUL);
    }

    public ActionResult statusTask(final String taskID) {
        ExtractionTask task = tasks.get(taskID);
        // A failed task answers with its own messages; any other state answers with the task's
        // status text.
        if (task.getState() == TaskState.FAILED)
            return new ActionResult(ActionResult.Status.FAILED, task.getMsgs());
        String status = task.status();
        return new ActionResult(ActionResult.Status.SUCCESSFUL, status);
    }

    public ActionResult deleteTask(final String taskID) {
        ExtractionTask task = tasks.get(taskID);
        // Deletion requires a state declared at or after STOPPED in TaskState.
        if (task.getState().ordinal() < TaskState.STOPPED.ordinal()) {
            return new ActionResult(ActionResult.Status.FAILED, "Task was not stopped!Current status:" + task.getState());
        }
        // Deletion runs on its own thread, so SUCCESSFUL means it was started; the task stays in
        // the map until delete returns.
        new Thread(() -> {
            task.delete();
            removeTask(taskID);
        })
        .start();
        return new ActionResult(ActionResult.Status.SUCCESSFUL);
    }

    /**
     * The monitor pairs each removal with its emptiness check, one deleting thread at a time, so
     * the last removal sets ACTIVE.
     */
    private synchronized void removeTask(String taskID) {
        tasks.remove(taskID);
        if (tasks.size() == 0) setState(AgentStatus.ACTIVE);
    }

    public ActionResult validateTaskEnv(final List<TaskNodeDescription> nodesDescription, S3BucketSettings s3) {
        List<NodeInfo> infos = ExtractionAgentUtil.findNodeInfo(nodesDescription);
        // findNodeInfo adds one entry per configured match, so a count gap means an unmatched IP:
        // descriptions for nodes A and B with only A configured give 1 against 2.
        if (infos.size() != nodesDescription.size()) {
            List<String> unknowns = ExtractionAgentUtil.identifyUnknown(nodesDescription);
            return new ActionResult(ActionResult.Status.FAILED, "nodes", "Unknown nodes:[%s]. Please check " +
                    "correctness of the specified nodes.", unknowns.toString());
        }

        List<String> testResult = TaskPredefineValidator.testTask(infos, s3, Logger.AGENT);
        if (!testResult.isEmpty())
            return new ActionResult(
                    ActionResult.Status.FAILED, "nodes", testResult);

        Logger.AGENT.writeInfo("Predefine task validation successful complete.");
        return new ActionResult(ActionResult.Status.SUCCESSFUL);
    }

    public ActionResult testAgent() {
        // Checks the agent's own directory under the data root, named by the current agentID.
        List<String> result = TaskPredefineValidator.pathAvailability(
                AgentSettings.getInstance().getData_root().getAbsolutePath(),
                agentID);

        if (!result.isEmpty())
            return new ActionResult(ActionResult.Status.FAILED, result);
        return new ActionResult(ActionResult.Status.SUCCESSFUL);
    }

    public boolean isContainTask(String taskID) {
        return tasks.containsKey(taskID);
    }

    public String getAgentID() {
        synchronized (sync) {
            return agentID;
        }
    }

    private void setAgentID(String agentID) {
        synchronized (sync) {
            this.agentID = agentID;
        }
    }

    /**
     * Held from getRegistrar until registrants and during unregister, so registration and
     * unregistration of the ID never interleave.
     */
    private Lock registrationLock = new ReentrantLock();

    /**
     * Returns with the lock held; registrants must be called on the same thread to release it, or
     * later registrations block.
     */
    public Registrar getRegistrar() {
        registrationLock.lock();
        return new Registrar();
    }

    public boolean unregister() {
        registrationLock.lock();
        try {
            // A false return from unregisterAgentID still resets the local ID and state; only a
            // thrown IOException takes the FAILED path.
            AgentTopologyUtil.unregisterAgentID(this.getAgentID());
            this.setAgentID("");
            this.setState(AgentStatus.UNKNOWN);
        } catch (IOException e) {
            Logger.AGENT.writeCriticalError(e);
            setState(AgentStatus.FAILED);
            return false;
        } finally {
            registrationLock.unlock();
        }
        return true;
    }

    public boolean needRecovery() {
        String linkedID;
        try {
            linkedID = AgentTopologyUtil.getAgentID();
        } catch (IOException e) {
            Logger.AGENT.writeCriticalError(e);
            return false;
        }
        // The && skips getRegistrar when no ID is recorded, so the lock is not taken. Otherwise
        // the recorded ID is re-registered and the agent enters RECOVERING, and true tells the
        // caller to recover tasks.
        if (linkedID != null && getRegistrar().setAgentID(linkedID).setAgentStatus(AgentStatus.RECOVERING).registrants())
            return true;
        return false;
    }

    /**
     * Collects one registration; status defaults to ACTIVE, and a null agentID makes setProperty
     * throw, which registrants turns into false.
     */
    public final class Registrar {
        private String agentID;
        private AgentStatus status = AgentStatus.ACTIVE;

        private Registrar() {
        }

        public Registrar setAgentID(String agentID) {
            this.agentID = agentID;
            return this;
        }

        public Registrar setAgentStatus(AgentStatus status) {
            this.status = status;
            return this;
        }

        public boolean registrants() {
            boolean result = true;
            ExtractionAgent agent = ExtractionAgent.this;
            try {
                // The ID and state change only after the topology file was written.
                if (!AgentTopologyUtil.registerAgentID(agentID)) result = false;
                else {
                    agent.setAgentID(agentID);
                    agent.setState(status);
                }
            } catch (Exception e) {
                result = false;
            }
            registrationLock.unlock();
            return result;
        }
    }

}
