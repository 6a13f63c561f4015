/*
 * Rebuilds tasks after an agent restart from the settings stored under the data root, in a
 * directory named by the agent ID with one subdirectory per task. recoveryTasks loads each
 * subdirectory's settings and hands them to the singleton ExtractionAgent to build and recover a
 * task. A task whose saved state was starting or running is started again. A task whose stored JMX
 * password is still the not-decrypted marker is skipped and reported by its ID. The overload
 * taking an update later recovers that task with fresh credentials.
 */
package com.amazon.sct.nosqlextractor.core;

import com.amazon.sct.nosqlextractor.core.task.TaskDescriptor;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.service.settings.SettingsLoader;
import com.amazon.sct.nosqlextractor.service.settings.TaskSettings;
import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class AgentRecoveryUtil {

    private AgentRecoveryUtil() {
    }

    static List<String> recoveryTasks() throws IOException {
        List<String> errors;
        File[] tasksDir;
        // Recovery runs only when the agent directory lists entries and at least one subdirectory
        // holds a file named settings; otherwise the empty list means no task is waiting for
        // credentials.
        boolean recoveryNeeded = (tasksDir = getTaskDirectories()) != null && isContainsTask(tasksDir);
        if (!recoveryNeeded) {
            return Collections.emptyList();
        }
        ExtractionAgent agent = ExtractionAgent.getAgent();
        errors = new ArrayList<>();
        for (File taskDir : tasksDir) {
            // A plain file beside the task directories holds no task.
            if (!taskDir.isDirectory()) continue;
            Logger.AGENT.writeInfo("Recovery settings");
            // Every directory in the agent directory is taken as a task directory named by its
            // task ID.
            TaskSettings settings = SettingsLoader.loadSettings(agent.getAgentID(), taskDir.getName());
            Logger.AGENT.writeDebug(settings.toString());
            // A node left with the not-decrypted marker cannot connect, so the task is not built;
            // its bracketed ID is collected instead.
            if (!decryptPasswordVerify(settings)) {
                errors.add(collectCandidateForDecrypt(agent.getAgentID(), settings));
                continue;
            }
            // A failure while recovering one task is logged and the loop moves on; such failures
            // are not added to the returned list.
            try {
                recoveryTask(settings);
            } catch (Exception e) {
                Logger.AGENT.writeCriticalError(e);
            }
        }
        return errors;
    }

    private static void recoveryTask(TaskSettings settings) throws Exception {
        ExtractionTask task = ExtractionAgent.getAgent().buildAndRecoveryTask(TaskDescriptor.getBuilder().setTaskSettings(settings).build());
        // Only tasks recovered in a starting or running state are started; tasks in other states
        // stay in the agent's map without running.
        if (shouldBeRunning(task.getState())) task.start();
    }

    /**
     * Recovers a task that waits for its password with the credentials of the update.
     */
    static void recoveryTask(ExtractionTask.TaskUpdate update) throws Exception {
        TaskSettings settings = SettingsLoader.loadSettings(ExtractionAgent.getAgent().getAgentID(), update.getTaskId());
        // The update puts its credentials into the loaded settings before the task is built, so
        // the password check in recoveryTasks is not repeated here.
        update.update(settings);
        recoveryTask(settings);
    }

    private static boolean shouldBeRunning(TaskState taskState) {
        return taskState.isStarting() || taskState.isRunning();
    }

    private static String collectCandidateForDecrypt(String agentID, TaskSettings settings) {
        Logger.AGENT.writeCriticalError(
            "Task [%s], can`t encrypted data! Need resend password and username",
            settings.getTask_id());
        // The returned text, for example "[t7]", becomes one message of the FAILED result that
        // ExtractionAgent.recoveryTasks returns.
        return "[" + settings.getTask_id() + "]";
    }

    private static File[] getTaskDirectories() {
        return Paths.get(AgentSettings.getInstance().getData_root().getAbsolutePath(),
                        ExtractionAgent.getAgent().getAgentID())
                .toFile()
                .listFiles();
    }

    static boolean isContainsTask() {
        return isContainsTask(getTaskDirectories());
    }

    private static boolean isContainsTask(File[] tasksDir) {
        // listFiles gives null when the directory is missing or cannot be read; that case and an
        // empty directory both mean nothing to recover.
        boolean emptyDirectory = tasksDir == null || tasksDir.length == 0;
        if (emptyDirectory) return false;
        for (File file : tasksDir) {
            // A plain file beside the task directories holds no task.
            if (!file.isDirectory()) continue;
            for (File listFile : file.listFiles()) {
                if (listFile.getName().equals("settings"))
                    return true;
            }
        }
        return false;
    }

    private static boolean decryptPasswordVerify(TaskSettings taskSettings) {
        for (NodeInfo nodeInfo : taskSettings.getTarget_nodes()) {
            String jmxPass = nodeInfo.getJmxPassword();
            // Only the exact marker string fails the check; a null, empty or ordinary password
            // passes.
            if (jmxPass != null && !jmxPass.isEmpty() && jmxPass.equals("{password_is_not_decripted}"))
                return false;
        }
        return true;
    }
}
