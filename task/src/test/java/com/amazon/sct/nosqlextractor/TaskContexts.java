/*
 * Test helpers that build a task the way the agent does. A descriptor carries an S3 bucket and one
 * node with JMX credentials. Settings merge that descriptor with default agent settings holding
 * one node at the same IP. A full Context is built under a temporary data root. table registers a
 * table's statistics so that tests can read and update them.
 */
package com.amazon.sct.nosqlextractor;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.core.task.TaskDescriptor;
import com.amazon.sct.nosqlextractor.core.task.TaskNodeDescription;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.service.settings.TaskSettings;
import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;
import com.amazon.sct.nosqlextractor.services.configuration.settings.S3BucketSettings;
import com.amazon.sct.nosqlextractor.statistics.TableStatisticSlave;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

/**
 * Builds a task's context the way a task does: agent settings with one node, a descriptor with an
 * S3 bucket of the stand-in under the given folder.
 */
public final class TaskContexts {

    private TaskContexts() {
    }

    /**
     * The node IP matches the agent node added in settings, so the built settings keep exactly one
     * node carrying these JMX credentials.
     */
    public static TaskDescriptor descriptor(String taskID, boolean shouldNotEncrypt) {
        S3BucketSettings s3 = new S3BucketSettings();
        s3.setBucketName("bucket-1");
        s3.setAccessKey("access-1");
        s3.setSecretKey("secret-1");
        return TaskDescriptor.getBuilder().setTaskID(taskID).setShouldNotEncrypt(shouldNotEncrypt).setS3Settings(s3)
                .setTargetNodes(List.of(new TaskNodeDescription("127.0.0.1", "jmxUser", "jmxPass1"))).build();
    }

    public static TaskSettings settings(Path dataRoot, TaskDescriptor descriptor) {
        AgentSettings agent = AgentSettings.getDefault();
        // Points the agent's data root at the given folder, so task files land under
        // dataRoot/agent-1/<task id>.
        agent.setData_root(dataRoot.toFile());
        agent.getTarget_nodes().add(NodeInfo.getBuilder().setIp("127.0.0.1").setUserName("cassandra")
                .setPassword("nodePass1").setLocalConfigPath("/etc/cassandra/cassandra.yaml")
                .setLocalDataRoot("/var/lib/cassandra/data").build());
        return TaskSettings.getBuilder().setAgentSettings(agent).setTaskDescriptor(descriptor).setAgentID("agent-1").build();
    }

    public static Context context(Path dataRoot, TaskDescriptor descriptor) throws Exception {
        System.setProperty("s3.stand-in.root", dataRoot.resolve("s3").toString());
        dataRoot.resolve("s3").resolve("bucket-1").toFile().mkdirs();
        return Context.getBuilder().setTaskDescriptor(descriptor).setSettings(settings(dataRoot, descriptor))
                .setLogger(Logger.of(dataRoot.toFile(), "agent-1", descriptor.getTaskID(), "INFO")).build();
    }

    public static ObjectInfo table(Context context, String ks, String cf) {
        // Every table gets table id 0 and the relative data path ks/cf.
        ObjectInfo info = ObjectInfo.getComponentBuilder().setKs(ks).setCf(cf).setPathToData(new File(ks, cf))
                .setTableIdProvider(each -> 0).build();
        // Called for its side effect and the returned value is dropped. Tests then reach the
        // table's statistics through getStatistic().getTableSlave.
        TableStatisticSlave.getSlaveFor(context, info);
        return info;
    }
}
