/*
 * Checks that a task logger opened for a data root, agent and task writes errors with their causes
 * to agent-1/task-1/log/task_session.log under that root, and that after close nothing more
 * reaches the file.
 */
package com.amazon.sct.nosqlextractor.logger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerTest {

    @TempDir
    Path dataRoot;

    @Test
    void taskLogKeepsTheCauseOfAnErrorAndIsReleasedOnClose() throws Exception {
        Logger logger = Logger.of(dataRoot.toFile(), "agent-1", "task-1", "INFO");
        // writeError and writeCriticalError must both put the message of the cause in the file.
        logger.TASK.writeError(new IllegalStateException("cause-1"), "reading failed");
        logger.TASK.writeCriticalError(new IllegalStateException("cause-2"), "upload failed");
        Path log = dataRoot.resolve("agent-1/task-1/log/task_session.log");
        String text = Files.readString(log);
        assertTrue(text.contains("reading failed") && text.contains("cause-1") && text.contains("cause-2"), text);

        logger.close();
        logger.TASK.writeError(new IllegalStateException("cause-3"), "after close");
        assertFalse(Files.readString(log).contains("after close"));
    }
}
