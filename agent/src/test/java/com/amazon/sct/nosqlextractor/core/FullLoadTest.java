package com.amazon.sct.nosqlextractor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.sct.nosqlextractor.GeneratedNode;
import com.amazon.sct.nosqlextractor.core.task.TaskDescriptor;
import com.amazon.sct.nosqlextractor.core.task.TaskNodeDescription;
import com.amazon.sct.nosqlextractor.services.configuration.settings.S3BucketSettings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FullLoadTest {

    @TempDir
    static Path home;
    static GeneratedNode node;
    static ExtractionAgent agent;
    /**
     * Empty JMX user and password for the one local node.
     */
    static final List<TaskNodeDescription> NODES = List.of(new TaskNodeDescription("127.0.0.1", "", ""));

    @BeforeAll
    static void startAgent() throws Exception {
        node = GeneratedNode.configure(home);
        agent = node.startAgent();
        assertTrue(agent.getRegistrar().setAgentID("agent-1").registrants());
        assertTrue(agent.testAgent().isSuccessful());
    }

    @Test
    void validationReportsUnknownNodeAndMissingBucket() {
        // A node absent from the settings must fail, with its IP in the first message.
        ActionResult unknown = agent.validateTaskEnv(List.of(new TaskNodeDescription("192.0.2.1", "", "")), node.s3);
        assertTrue(unknown.isFailed() && unknown.getMsgs().get(0).contains("192.0.2.1"), unknown.getMsgs().toString());
        S3BucketSettings missing = new S3BucketSettings();
        missing.setBucketName("no-such-bucket");
        // Only bucket-1 exists in the bucket folder, so any other name must fail.
        assertTrue(agent.validateTaskEnv(NODES, missing).isFailed());
        assertTrue(agent.validateTaskEnv(NODES, node.s3).isSuccessful());
    }

    @Test
    void tablesOfNodeLandInBucketAsCsvAndMapping() throws Exception {
        TaskDescriptor descriptor = TaskDescriptor.getBuilder().setTaskID("task-1").setTargetNodes(NODES)
                .setS3Settings(node.s3).setSleepMode(1).build();
        assertTrue(agent.createTask(descriptor).isSuccessful());
        assertTrue(agent.startTask("task-1").isSuccessful());
        // Each wait lasts up to 120 s (240 × 500 ms) and does not fail on timeout; the assertions
        // after it do.
        node.waitForKey("task-1", "Table-mapping-agent-1.json");
        node.waitForKey("task-1", "Defining-External-Tables-agent-1.json");

        // Rows with only some columns set keep all ten fields, leaving the unset ones empty, as in
        // "2|1|||\"partial\"|||||".
        assertEquals(List.of(
                "1|1|\"2020-01-02 03:04:05.000+0000\"|{\"street\":\"Main\",\"zip\":\"12345\"}|\"one\"|[1,2]|[7,\"seven\"]"
                        + "|{\"x\":1}|[\"a\",\"b\"]|\"123e4567-e89b-12d3-a456-426614174000\"",
                "2|1|||\"partial\"|||||",
                "3|1|||\"updated\"|||||",
                "4|1||||[5]||||"), node.lines("task-1/ks1/all_types/"));
        assertEquals(List.of("1|\"x\"|\"first\""), node.lines("task-1/ks1/composite/"));
        assertEquals(List.of("1|3"), node.lines("task-1/ks1/counters/"));
        assertEquals(List.of("1|1|\"ann\"|[[1,\"a\"],[2,\"b\"]]|{\"main\":{\"street\":\"Oak\",\"zip\":\"2\"}}"
                + "|[{\"street\":\"Elm\",\"zip\":\"1\"}]"), node.lines("task-1/ks1/nested/"));
        assertEquals(List.of("1|\"a\"|1|[\"q\",\"r\"]|\"a1\"", "1|\"a\"|2||\"a2\"", "2|\"z\"|9||\"z9\""),
                node.lines("task-1/xk/multi/"));
        // Key k1 has two rows here, told apart by the second field.
        assertEquals(List.of("\"k1\"|1|\"one\"", "\"k1\"|2|\"two\""), node.lines("task-1/xk/legacy/"));
        assertEquals(List.of("\"p1\"|11"), node.lines("task-1/xk/plain/"));
        assertEquals(List.of("1|[1,2]|{\"label\":\"L\",\"items\":\"[8]\"}|[\"vip\",\"new\"]|{\"m\":[3,4]}|[[5],[6,7]]", "2|[3]||||"),
                node.lines("task-1/xk/frozen_types/"));

        JsonObject tables = JsonParser.parseString(Files.readString(
                node.bucket.resolve("task-1/Defining-External-Tables-agent-1.json"))).getAsJsonObject();
        // One entry per table: four in ks1 and four in xk, eight in all.
        assertEquals(8, tables.getAsJsonArray("Tables").size());
        // Collection columns carry their element types, for example tags as a LIST of STRING and
        // nums as a SET of INT4.
        for (String column : new String[]{"\"tags\",\"ColumnType\":\"LIST\",\"CollectionSubTypes\":[\"STRING\"]}",
                "\"nums\",\"ColumnType\":\"SET\",\"CollectionSubTypes\":[\"INT4\"]}"}) {
            assertTrue(tables.toString().contains("{\"ColumnName\":" + column), tables.toString());
        }
        String mapping = Files.readString(node.bucket.resolve("task-1/Table-mapping-agent-1.json"));
        // Target names are keyspace and table joined by an underscore, for example ks1_all_types.
        for (String table : new String[]{"all_types", "composite", "counters", "nested"}) {
            assertTrue(mapping.contains("\"target-table-name\": \"ks1_" + table + "\""), mapping);
        }

        String status = agent.statusTask("task-1").getMsgs().get(0);
        // The status is JSON text in the first message; after the load the task stays running and
        // reports 4 processed rows.
        assertTrue(status.contains("\"state\": \"running\"") && status.contains("\"processed_rows\": \"4\""), status);
    }
}
