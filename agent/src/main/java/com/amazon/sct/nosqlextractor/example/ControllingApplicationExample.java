/*
 * Shows one task going from creation to deletion through the agent's public calls against a real
 * bucket, and prints what each call returns. The agent is started in this process before any call.
 * It is registered only when it has no ID yet. Every task call after createTask uses the ID that
 * the descriptor builder generated. Progress is judged from the bucket's key listing under the
 * task ID prefix, so the run needs S3 credentials that AmazonS3ClientBuilder.standard() can find.
 * The explicit exit ends the process whatever threads the agent left running.
 */
package com.amazon.sct.nosqlextractor.example;

import com.amazon.sct.nosqlextractor.Application;
import com.amazon.sct.nosqlextractor.core.ActionResult;
import com.amazon.sct.nosqlextractor.core.ExtractionAgent;
import com.amazon.sct.nosqlextractor.core.ExtractionTask;
import com.amazon.sct.nosqlextractor.core.task.TaskDescriptor;
import com.amazon.sct.nosqlextractor.core.task.TaskNodeDescription;
import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;
import com.amazon.sct.nosqlextractor.services.configuration.settings.S3BucketSettings;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the controlling application (see README, Stand-ins), which drives a running agent
 * through ExtractionAgent: it starts the agent in this process, registers it, validates and creates
 * a task for the configured nodes with the given bucket, starts it and prints its status until the
 * bucket holds the mapping files, then stops, resumes, updates and deletes the task and
 * unregisters the agent.
 * Usage: ControllingApplicationExample <bucket>
 */
public final class ControllingApplicationExample {

    /**
     * The ID used only when the started agent has none; an agent home that already holds an ID
     * keeps it.
     */
    private static final String AGENT_ID = "example-agent";

    private ControllingApplicationExample() {
    }

    /**
     * args[0] is the bucket name and is required; running with no argument fails with
     * ArrayIndexOutOfBoundsException before the agent starts.
     */
    public static void main(String[] args) throws Exception {
        S3BucketSettings s3 = new S3BucketSettings();
        s3.setBucketName(args[0]);
        s3.setAccessKey("example-access-key");
        s3.setSecretKey("example-secret-key");
        ExtractionAgent agent = Application.startAgent();
        // An empty ID means this agent home was never registered, so a restarted agent is not
        // registered a second time.
        if (agent.getAgentID().isEmpty()) {
            print("register", agent.getRegistrar().setAgentID(AGENT_ID).registrants());
        }
        print("testAgent", agent.testAgent());

        // One description per node in the agent's settings, matched by IP, with the same JMX user
        // and password for each.
        List<TaskNodeDescription> nodes = new ArrayList<>();
        for (NodeInfo node : AgentSettings.getInstance().getTarget_nodes()) {
            nodes.add(new TaskNodeDescription(node.getIp(), "cassandra", "cassandra"));
        }
        // Two validations are expected to fail, one for a node IP absent from the settings and one
        // for a bucket name with a suffix added. The third uses the real nodes and bucket and
        // should pass.
        print("validate unknown node", agent.validateTaskEnv(List.of(new TaskNodeDescription("192.0.2.1", "", "")), s3));
        S3BucketSettings missing = new S3BucketSettings();
        missing.setBucketName(args[0] + "-missing");
        print("validate missing bucket", agent.validateTaskEnv(nodes, missing));
        print("validate", agent.validateTaskEnv(nodes, s3));

        // No task ID is set, so the builder supplies one, which is read back on the next line.
        TaskDescriptor descriptor = TaskDescriptor.getBuilder().setTargetNodes(nodes).setS3Settings(s3)
                .setSleepMode(1).build();
        String taskID = descriptor.getTaskID();
        print("createTask " + taskID, agent.createTask(descriptor));
        print("startTask", agent.startTask(taskID));

        AmazonS3 bucket = AmazonS3ClientBuilder.standard().build();
        List<String> keys = keys(bucket, args[0], taskID);
        // Polls at most 120 times at 5 s, about ten minutes, until two keys ending in .json exist
        // under the task prefix. If time runs out, the run goes on with whatever keys are present.
        for (int i = 0; i < 120 && keys.stream().filter(key -> key.endsWith(".json")).count() < 2; i++) {
            print("statusTask", agent.statusTask(taskID));
            TimeUnit.SECONDS.sleep(5);
            keys = keys(bucket, args[0], taskID);
        }
        print("statusTask", agent.statusTask(taskID));
        // Keys are joined with a line break and an indent so each prints on its own line.
        System.out.println("bucket " + args[0] + ": " + String.join(System.lineSeparator() + "    ", keys));

        print("stopTask", agent.stopTask(taskID));
        print("resumeTask", agent.resumeTask(taskID));
        // updateTasks takes a list, so several tasks could change in one call; here one update
        // carries a new password for every node.
        List<ExtractionTask.TaskUpdate> updates = new ArrayList<>();
        ExtractionTask.TaskUpdate update = ExtractionTask.getUpdaterFor(taskID);
        for (TaskNodeDescription node : nodes) {
            update.addNodeDescription(new TaskNodeDescription(node.getIp(), "cassandra", "changed-password"));
        }
        updates.add(update);
        print("updateTasks", agent.updateTasks(updates));
        // The task is stopped again before deletion, the same order the lifecycle test uses.
        print("stopTask", agent.stopTask(taskID));
        print("deleteTask", agent.deleteTask(taskID));
        // The task can still be listed after deleteTask returns, so this waits, with no time
        // limit, until isContainTask is false.
        while (agent.isContainTask(taskID)) {
            TimeUnit.SECONDS.sleep(1);
        }
        // A second listing shows which of the task's objects remain after deletion.
        System.out.println("bucket " + args[0] + " after delete: " + keys(bucket, args[0], taskID));
        print("unregister", agent.unregister());
        System.exit(0);
    }

    /**
     * S3Objects pages through the listing, so keys beyond a single page are gathered too.
     */
    private static List<String> keys(AmazonS3 bucket, String bucketName, String taskID) {
        List<String> keys = new ArrayList<>();
        for (S3ObjectSummary summary : S3Objects.withPrefix(bucket, bucketName, taskID)) {
            keys.add(summary.getKey());
        }
        return keys;
    }

    /**
     * An ActionResult prints as its status followed by its messages, one per line, or as the
     * status alone when the messages are null. Any other value prints with toString, for example
     * "== register: true".
     */
    private static void print(String action, Object result) {
        if (result instanceof ActionResult) {
            ActionResult actionResult = (ActionResult) result;
            result = actionResult.getStatus() + (actionResult.getMsgs() == null ? ""
                    : " " + String.join(System.lineSeparator(), actionResult.getMsgs()));
        }
        System.out.println("== " + action + ": " + result);
    }
}
