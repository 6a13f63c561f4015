/*
 * Tests that a second context built on the same data root restores what the first one saved: task
 * state, statistics, processed data files and the table definition file. The first test saves
 * mementos and waits for their files. It then checks the restorer's view of them, and that
 * deleting the caretaker removes the memento folder even with many states queued. The second test
 * checks that a table added after recovery is counted in the definition file.
 */
package com.amazon.sct.nosqlextractor.core.memento;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.sct.nosqlextractor.TaskContexts;
import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.core.TaskState;
import com.amazon.sct.nosqlextractor.core.task.TaskDescriptor;
import com.amazon.sct.nosqlextractor.processor.origin.DataType;
import com.amazon.sct.nosqlextractor.structures.ColumnKind;
import com.amazon.sct.nosqlextractor.structures.FileStorageType;
import com.amazon.sct.nosqlextractor.structures.MementoDataCortege;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;
import com.amazon.sct.nosqlextractor.structures.metadata.ScalarColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestorerTest {

    @TempDir
    Path dataRoot;

    @Test
    void caretakerMementosAreRestored() throws Exception {
        TaskDescriptor descriptor = TaskContexts.descriptor("task-1", false);
        Context first = TaskContexts.context(dataRoot, descriptor);
        TaskContexts.table(first, "ks1", "table1");
        first.getStatistic().getTableSlave("ks1", "table1").addToUploadedFilesS3(100, "127.0.0.1");
        MementoDataCortege cortege = MementoDataCortege.of("127.0.0.1", "ks1", "table1", FileStorageType.MAIN, 5);
        cortege.addSubId(1);
        cortege.addSubId(2);
        first.getCaretaker().register(cortege);
        first.getCaretaker().register(TaskState.RUNNING);
        // stop saves the statistic engine as a memento, so the uploaded file count is stored.
        first.getStatistic().stop();
        File storage = first.getSettings().getMemento_storage();
        // Waits up to 10 seconds (40 tries of 250 ms) for both memento files to exist. The extra
        // second afterwards gives writes in progress time to finish.
        for (int i = 0; i < 40 && !(new File(storage, "statistic").exists() && new File(storage, "data").exists()); i++) {
            TimeUnit.MILLISECONDS.sleep(250);
        }
        TimeUnit.SECONDS.sleep(1);

        // Built with the same descriptor and data root, so it reads the memento folder the first
        // context wrote.
        Context second = TaskContexts.context(dataRoot, descriptor);
        Restorer restorer = second.getRestorer();
        assertEquals(TaskState.RUNNING, restorer.getTaskState());
        assertNotNull(restorer.getStatisticEngine());
        // The one upload registered before stopping shows as uploaded_files_s3 1 after recovery.
        assertTrue(second.getStatistic().getStatistic("stopped", "full-load").toString()
                .contains("\"uploaded_files_s3\":\"1\""));
        ObjectInfo info = TaskContexts.table(second, "ks1", "table1");
        NodeInfo node = second.getSettings().getTarget_nodes().get(0);
        File table = new File("/data/ks1/table1-0a1b");
        // The predicate rejects mc-5 directly in the table folder, the generation saved for this
        // table. It accepts mc-6 and an mc-5 under backups.
        assertFalse(restorer.getProcessedDataPredicate(node, info).test(new File(table, "mc-5-big-Data.db")));
        assertTrue(restorer.getProcessedDataPredicate(node, info).test(new File(table, "mc-6-big-Data.db")));
        assertTrue(restorer.getProcessedDataPredicate(node, info).test(new File(table, "backups/mc-5-big-Data.db")));
        // The sub ids 1 and 2 added to the memento give a main data record id of 2.
        assertEquals(2L, restorer.getMainDataRecordID(info));

        // Deleting the task while states are still queued ends, and removes the saved states.
        for (int i = 0; i < 200; i++) {
            second.getCaretaker().register(TaskState.RUNNING);
        }
        // Run preemptively, so a hang fails the test after 30 seconds instead of blocking the
        // suite.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> second.getCaretaker().delete());
        assertFalse(storage.exists());
    }

    @Test
    void restoredTableDefinitionCountsTheTableAddedToIt() throws Exception {
        // Uses shouldNotEncrypt, and the definition file is then parsed as plain JSON below.
        TaskDescriptor descriptor = TaskContexts.descriptor("task-2", true);
        Context first = TaskContexts.context(dataRoot, descriptor);
        File definition = new File(first.getSettings().getData_storage(), "Defining-External-Tables.json");
        // The first context writes the definition file on its own, so the test waits up to 10
        // seconds for it to appear.
        for (int i = 0; i < 40 && !definition.exists(); i++) {
            TimeUnit.MILLISECONDS.sleep(250);
        }

        Context second = TaskContexts.context(dataRoot, descriptor);
        // A text column type for the metadata below; its deserialize returns null.
        DataType text = new DataType() {
            @Override
            public Class getJavaDataType() {
                return String.class;
            }

            @Override
            public CassandraType getCassandraDataType() {
                return CassandraType.UTF8Type;
            }

            @Override
            public Object deserialize(ByteBuffer in) {
                return null;
            }
        };
        // Adds one table with a single partition key column. Its info comes from table, which also
        // registers the table's statistics.
        second.getMetadataConstructor().addMetadata(TableMetadata.getBuilder().setKeysSpaceName("ks1").setColumnFamily("table1")
                .setColumns(List.of(new ScalarColumnMetadata(text, "id", ColumnKind.PARTITION_KEY))).setTableID(1)
                .setInfo(TaskContexts.table(second, "ks1", "table1")).build());
        JsonObject written = null;
        // Rereads the file every 250 ms, for up to 10 seconds, until its Tables array is
        // non-empty.
        for (int i = 0; i < 40 && (written == null || written.getAsJsonArray("Tables").size() == 0); i++) {
            TimeUnit.MILLISECONDS.sleep(250);
            written = JsonParser.parseString(Files.readString(definition.toPath())).getAsJsonObject();
        }
        // The recovered definition must count exactly the one added table, both in the Tables
        // array and in TableCount.
        assertEquals(1, written.getAsJsonArray("Tables").size());
        assertEquals(1, written.get("TableCount").getAsInt());
    }
}
