/*
 * Checks that settings written by flush load back through SettingsLoader with their node, JMX and
 * S3 values intact, and that the JMX password isn't written in clear text. It also checks that a
 * descriptor rebuilt from the loaded settings keeps the task id and storage strategy. Finally, a
 * JMX password that fails to decrypt must load as the marker value.
 */
package com.amazon.sct.nosqlextractor.service.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.sct.nosqlextractor.TaskContexts;
import com.amazon.sct.nosqlextractor.core.task.TaskDescriptor;
import com.amazon.sct.nosqlextractor.structures.LocalStorageStrategy;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskSettingsTest {

    @TempDir
    Path dataRoot;

    @Test
    void flushedSettingsLoadBackAndBadJmxPasswordIsMarked() throws Exception {
        TaskSettings settings = TaskContexts.settings(dataRoot, TaskContexts.descriptor("task-1", true));
        settings.flush();
        Path file = dataRoot.resolve("agent-1/task-1/settings");
        // The JMX password must not appear in clear text in the written file.
        assertFalse(Files.readString(file).contains("jmxPass1"));

        TaskSettings loaded = SettingsLoader.loadSettings("agent-1", "task-1");
        NodeInfo node = loaded.getTarget_nodes().get(0);
        assertEquals("127.0.0.1", node.getIp());
        assertEquals("nodePass1", node.getPassword());
        assertEquals("jmxUser", node.getJmxUser());
        assertEquals("jmxPass1", node.getJmxPassword());
        assertEquals("bucket-1", loaded.getS3().getBucketName());
        assertEquals("secret-1", loaded.getS3().getSecretKey());
        assertTrue(loaded.isShould_not_encrypt());
        // TaskContexts sets no sleep mode, so the 10 comes from the descriptor builder.
        assertEquals(10, loaded.getSleep_mode());
        assertEquals(dataRoot.resolve("agent-1/task-1/data_storage").toFile(), loaded.getData_storage());
        TaskDescriptor recovered = TaskDescriptor.getBuilder().setTaskSettings(loaded).build();
        // The strategy was also left to the builder, and it comes back as CONSTANT through the
        // name stored in the file.
        assertEquals(LocalStorageStrategy.CONSTANT, recovered.getLocalStorageStrategy());
        assertEquals("task-1", recovered.getTaskID());

        // Replaces the quoted JMX password with a plain value that doesn't decrypt.
        Files.writeString(file, Files.readString(file).replaceAll("jmx_password: '[^']*'", "jmx_password: 'plain'"));
        // The marker a JMX password loads as when it can't be decrypted.
        assertEquals("{password_is_not_decripted}",
                SettingsLoader.loadSettings("agent-1", "task-1").getTarget_nodes().get(0).getJmxPassword());
    }
}
