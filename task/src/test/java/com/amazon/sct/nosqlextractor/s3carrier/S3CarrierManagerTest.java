/*
 * Tests the S3 upload path against the bucket folder under the test's data root. A CSV stored
 * through the context must reach bucket-1 under the task and table folders with its original
 * bytes, whether encryption is on or off. A mapping file that can't be decrypted must stay in
 * place and must not be uploaded.
 */
package com.amazon.sct.nosqlextractor.s3carrier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.sct.nosqlextractor.TaskContexts;
import com.amazon.sct.nosqlextractor.core.Context;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class S3CarrierManagerTest {

    @TempDir
    Path dataRoot;

    @Test
    void storedCsvLandsInBucketUnderTaskPlainAndEncrypted() throws Exception {
        // Each run uses its own task id, so the two cases write to separate bucket folders.
        for (boolean shouldNotEncrypt : new boolean[]{true, false}) {
            String taskID = "task-" + shouldNotEncrypt;
            Context context = TaskContexts.context(dataRoot, TaskContexts.descriptor(taskID, shouldNotEncrypt));
            TaskContexts.table(context, "ks1", "table1");
            // The stored name begins with the node IP, keyspace and table. The uploaded object is
            // expected under the task id, then ks1/table1.
            context.getStorage().apply("/127.0.0.1/ks1/table1/0000000001.csv", "1|\"a\"\n".getBytes(StandardCharsets.UTF_8));

            Path folder = dataRoot.resolve("s3/bucket-1/" + taskID + "/ks1/table1");
            List<Path> objects = waitForFiles(folder);
            assertEquals(1, objects.size());
            // The object must hold the original bytes even when the local copy was encrypted.
            assertEquals("1|\"a\"\n", Files.readString(objects.get(0)));
            // A cdc folder must also exist beside the keyspace folders of the task.
            assertTrue(Files.isDirectory(dataRoot.resolve("s3/bucket-1/" + taskID + "/cdc")));
            assertTrue(context.getStatistic().getStatistic("running", "full-load").toString()
                    .contains("\"uploaded_files_s3\":\"1\""));
        }
    }

    @Test
    void mappingFileThatFailsToDecryptIsNeitherUploadedNorDropped() throws Exception {
        Context context = TaskContexts.context(dataRoot, TaskContexts.descriptor("task-json", false));
        Path mapping = context.getSettings().getData_storage().toPath().resolve("Table-mapping.json");
        Files.createDirectories(mapping.getParent());
        // Plain text stands where an encrypted file is expected, so decryption fails.
        Files.writeString(mapping, "not encrypted\n");
        context.getS3CarrierManager().relocateAndWaitComplete(mapping.toFile());
        assertFalse(Files.exists(dataRoot.resolve("s3/bucket-1/task-json/Table-mapping-agent-1.json")));
        assertTrue(Files.exists(mapping));
    }

    private static List<Path> waitForFiles(Path folder) throws Exception {
        // Polls for up to 30 seconds (60 tries of 500 ms) for the folder. It then waits one more
        // second so that the listing sees the finished upload.
        for (int i = 0; i < 60 && !Files.isDirectory(folder); i++) {
            TimeUnit.MILLISECONDS.sleep(500);
        }
        TimeUnit.SECONDS.sleep(1);
        try (Stream<Path> files = Files.list(folder)) {
            return files.collect(Collectors.toList());
        }
    }
}
