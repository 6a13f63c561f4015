/*
 * Checks that a task saved by an earlier agent process is held back on restart until the
 * controller supplies its password again, then carries on with change capture without uploading
 * its full load again. EarlierRun runs in a child JVM through AgentProcess, so its agent and its
 * exit do not touch this JVM. This JVM then starts a second agent on the same home.
 */
package com.amazon.sct.nosqlextractor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.sct.nosqlextractor.AgentProcess;
import com.amazon.sct.nosqlextractor.GeneratedNode;
import com.amazon.sct.nosqlextractor.core.task.TaskDescriptor;
import com.amazon.sct.nosqlextractor.core.task.TaskNodeDescription;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecoveryTest {

    @TempDir
    Path home;

    /**
     * An earlier run of the agent: it starts a task with a JMX password and ends after the full load.
     */
    public static final class EarlierRun {
        /**
         * The child exits right after the table definitions appear, without stopping or deleting
         * the task.
         */
        public static void main(String[] args) throws Exception {
            GeneratedNode node = GeneratedNode.configured(Path.of(System.getProperty("agent.home")));
            ExtractionAgent agent = node.startAgent();
            agent.getRegistrar().setAgentID("agent-1").registrants();
            TaskDescriptor descriptor = TaskDescriptor.getBuilder().setTaskID("task-1").setSleepMode(1).setS3Settings(node.s3)
                    .setTargetNodes(List.of(new TaskNodeDescription("127.0.0.1", "jmxUser", "jmxPass1"))).build();
            agent.createTask(descriptor);
            agent.startTask("task-1");
            node.waitForKey("task-1", "Defining-External-Tables-agent-1.json");
            System.exit(0);
        }
    }

    @Test
    void savedTaskWaitsForItsPasswordThenGoesOnWithoutUploadingAgain() throws Exception {
        GeneratedNode node = GeneratedNode.configure(home);
        AgentProcess earlier = AgentProcess.runClass(home, EarlierRun.class.getName(), "");
        assertEquals(0, earlier.exitCode, earlier.output);
        List<String> fullLoad = node.keys("task-1/ks1/");
        // The four keys of the full load, kept to compare after the restart.
        assertEquals(4, fullLoad.size());
        Path settings = home.resolve("out/agent-1/task-1/settings");
        // With the saved JMX password replaced by plain text, the restarted agent must stay in
        // WAITING_FOR_RECOVERY and not list the task.
        Files.writeString(settings, Files.readString(settings).replaceAll("jmx_password: '[^']*'", "jmx_password: 'plain'"));
        // A plain file beside the task folders holds no task.
        Files.writeString(home.resolve("out/agent-1/notes.txt"), "not a task");

        ExtractionAgent agent = node.startAgent();
        assertEquals(AgentStatus.WAITING_FOR_RECOVERY, agent.getState());
        assertFalse(agent.isContainTask("task-1"));
        ExtractionTask.TaskUpdate update = ExtractionTask.getUpdaterFor("task-1")
                .addNodeDescription(new TaskNodeDescription("127.0.0.1", "jmxUser", "jmxPass2"));
        // An update carrying a new password brings the task back, and isContainTask is true right
        // after it.
        assertTrue(agent.updateTasks(List.of(update)).isSuccessful());
        assertTrue(agent.isContainTask("task-1"));

        // A second generator run changes the node's data, which should give five CDC lines.
        node.generate();
        assertEquals(5, node.waitForLines("task-1/cdc/", 5).size());
        // Unchanged keys under ks1 show the full load was not uploaded again.
        assertEquals(fullLoad, node.keys("task-1/ks1/"));
        assertTrue(agent.statusTask("task-1").getMsgs().get(0).contains("\"state\": \"running\""));
    }
}
