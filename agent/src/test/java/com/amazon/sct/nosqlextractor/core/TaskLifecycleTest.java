/*
 * Runs ordered steps on one task held in static fields. The full load finishes during setup. Then
 * generated changes must show up as CDC lines, the task is stopped and resumed, its JMX
 * credentials are replaced, and finally it is deleted. The order 1 to 4 matters, since each step
 * starts from the state the one before left, and deletion has to come last.
 */
package com.amazon.sct.nosqlextractor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.sct.nosqlextractor.GeneratedNode;
import com.amazon.sct.nosqlextractor.core.task.TaskDescriptor;
import com.amazon.sct.nosqlextractor.core.task.TaskNodeDescription;
import com.amazon.sct.nosqlextractor.service.settings.SettingsLoader;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * One task through its course after the full load, as the controlling application drives it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TaskLifecycleTest {

    @TempDir
    static Path home;
    static GeneratedNode node;
    static ExtractionAgent agent;

    @BeforeAll
    static void startTask() throws Exception {
        node = GeneratedNode.configure(home);
        agent = node.startAgent();
        assertTrue(agent.getRegistrar().setAgentID("agent-1").registrants());
        TaskDescriptor descriptor = TaskDescriptor.getBuilder().setTaskID("task-1").setSleepMode(1).setS3Settings(node.s3)
                .setTargetNodes(List.of(new TaskNodeDescription("127.0.0.1", "", ""))).build();
        assertTrue(agent.createTask(descriptor).isSuccessful());
        assertTrue(agent.startTask("task-1").isSuccessful());
        node.waitForKey("task-1", "Defining-External-Tables-agent-1.json");
    }

    /**
     * The status JSON is the first message of statusTask.
     */
    private static String status() {
        return agent.statusTask("task-1").getMsgs().get(0);
    }

    @Test
    @Order(1)
    void changesInBackupsBecomeCdcFiles() throws Exception {
        // Each CDC line holds the operation, table and keyspace, then the row's values, compared
        // in sorted text order.
        node.generate();
        assertEquals(List.of(
                "DELETE|all_types|ks1|\"2\"|\"1\"||||||||",
                "DELETE|multi|xk|\"2\"|\"z\"|||",
                "INSERT|multi|xk|\"2\"|\"c\"|\"1\"|[\"t\"]|\"c1\"",
                "UPDATE|all_types|ks1|\"1\"|\"1\"|||\"changed\"|||||",
                "UPDATE|all_types|ks1|\"7\"|\"1\"|||\"new\"|||||"), node.waitForLines("task-1/cdc/", 5));
        // Once changes flow, the status phase is cdc.
        assertTrue(status().contains("\"phase\": \"cdc\""), status());
    }

    @Test
    @Order(2)
    void stoppedTaskResumes() {
        // Stop and resume are both checked through the state string in the status.
        assertTrue(agent.stopTask("task-1").isSuccessful());
        assertTrue(status().contains("\"state\": \"stopped\""), status());
        assertTrue(agent.resumeTask("task-1").isSuccessful());
        assertTrue(status().contains("\"state\": \"running\""), status());
    }

    @Test
    @Order(3)
    void newJmxCredentialsAreSavedEncrypted() throws Exception {
        ExtractionTask.TaskUpdate update = ExtractionTask.getUpdaterFor("task-1")
                .addNodeDescription(new TaskNodeDescription("127.0.0.1", "jmxUser2", "jmxPass2"));
        assertTrue(agent.updateTasks(List.of(update)).isSuccessful());
        // The saved settings file must not hold the new password as plain text, yet SettingsLoader
        // must give back jmxPass2.
        assertFalse(Files.readString(home.resolve("out/agent-1/task-1/settings")).contains("jmxPass2"));
        NodeInfo saved = SettingsLoader.loadSettings("agent-1", "task-1").getTarget_nodes().get(0);
        assertEquals("jmxUser2", saved.getJmxUser());
        assertEquals("jmxPass2", saved.getJmxPassword());
    }

    @Test
    @Order(4)
    void deletedTaskLeavesNoFoldersNorObjects() throws Exception {
        // The task is stopped before deletion.
        assertTrue(agent.stopTask("task-1").isSuccessful());
        assertTrue(agent.deleteTask("task-1").isSuccessful());
        // Waits up to 60 s (120 × 500 ms), since the task can still be listed after deleteTask
        // succeeds.
        for (int i = 0; i < 120 && agent.isContainTask("task-1"); i++) {
            TimeUnit.MILLISECONDS.sleep(500);
        }
        assertFalse(agent.isContainTask("task-1"));
        // Deletion must remove the task folder under out/agent-1 and every key under task-1, and
        // the agent must return to ACTIVE.
        assertFalse(Files.exists(home.resolve("out/agent-1/task-1")));
        assertEquals(List.of(), node.keys("task-1"));
        assertEquals(AgentStatus.ACTIVE, agent.getState());
    }
}
