/*
 * Gathers the settings for one extraction task into a descriptor that is built only through the
 * nested Builder. Callers set fields one by one or load them all from TaskSettings, then call
 * build(). build() fills defaults for unset values, rejects a missing node list and passes the
 * builder to the private constructor, which copies its fields. Node entries from the settings are
 * reduced to TaskNodeDescription objects. Every field except the encryption flag is final once
 * built.
 */
package com.amazon.sct.nosqlextractor.core.task;

import com.amazon.sct.nosqlextractor.service.settings.TaskSettings;
import com.amazon.sct.nosqlextractor.services.configuration.settings.S3BucketSettings;
import com.amazon.sct.nosqlextractor.structures.LocalStorageStrategy;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class TaskDescriptor
{

    private final String agentID;
    private final String taskID;
    private final List<TaskNodeDescription> targetNodes;
    private final S3BucketSettings s3;
    private final String logLevel;
    private final LocalStorageStrategy localStorageStrategy;
    private final int sleepMode;
    private final long csvFileSize;
    /**
     * The only non-final field: its public setter lets it change after build, so it can differ
     * from the value the builder held.
     */
    private boolean shouldNotEncrypt;

    /**
     * Runs only from build(), after defaults are applied. So taskID, targetNodes, logLevel and
     * localStorageStrategy are non-null, sleepMode and csvFileSize are non-zero, and unboxing
     * shouldNotEncrypt cannot fail. agentID and s3 may still be null.
     */
    private TaskDescriptor(Builder builder)
    {
        agentID = builder.getAgentID();
        taskID = builder.taskID;
        // The builder's list is kept by reference, not copied, so later changes to that list show
        // through getTargetNodes.
        targetNodes = builder.targetNodes;
        sleepMode = builder.sleepMode;
        csvFileSize = builder.csvFileSize;
        s3 = builder.s3BucketSettings;
        setShouldNotEncrypt(builder.shouldNotEncrypt);
        logLevel = builder.logLevel;
        localStorageStrategy = builder.localStorageStrategy;
    }

    public static Builder getBuilder()
    {
        return new Builder();
    }

    @Override
    public String toString()
    {
        return "TaskDescriptor{taskID=" + getTaskID() + '}';
    }

    public String getAgentID()
    {
        return agentID;
    }

    public String getTaskID()
    {
        return taskID;
    }

    public List<TaskNodeDescription> getTargetNodes()
    {
        return targetNodes;
    }

    public S3BucketSettings getS3()
    {
        return s3;
    }

    public String getLogLevel()
    {
        return logLevel;
    }

    public LocalStorageStrategy getLocalStorageStrategy()
    {
        return localStorageStrategy;
    }

    public int getSleepMode()
    {
        return sleepMode;
    }

    public long getCsvFileSize()
    {
        return csvFileSize;
    }

    public boolean isShouldNotEncrypt()
    {
        return shouldNotEncrypt;
    }

    public void setShouldNotEncrypt(boolean shouldNotEncrypt)
    {
        this.shouldNotEncrypt = shouldNotEncrypt;
    }

    /**
     * Each setter returns this for chaining. setTaskSettings assigns every field, so values set
     * before it are replaced and values set after it win.
     */
    public static class Builder<T>
    {

        private String agentID;
        private String taskID;
        private List<TaskNodeDescription> targetNodes;
        private int sleepMode;
        private long csvFileSize;
        private S3BucketSettings s3BucketSettings;
        /**
         * Boxed so that build() can tell an unset flag (null) from an explicit false.
         */
        private Boolean shouldNotEncrypt;
        private String logLevel;
        private LocalStorageStrategy localStorageStrategy;

        public Builder setAgentID(String agentID)
        {
            this.agentID = agentID;
            return this;
        }

        public Builder setTaskID(String taskID)
        {
            this.taskID = taskID;
            return this;
        }

        public Builder setTargetNodes(List<TaskNodeDescription> targetNodes)
        {
            this.targetNodes = targetNodes;
            return this;
        }

        public Builder setS3Settings(S3BucketSettings s3BucketSettings)
        {
            this.s3BucketSettings = s3BucketSettings;
            return this;
        }

        public Builder setSleepMode(int sleepMode)
        {
            this.sleepMode = sleepMode;
            return this;
        }

        public Builder setCsvFileSize(long csvFileSize)
        {
            this.csvFileSize = csvFileSize;
            return this;
        }

        public Builder setLogLevel(String logLevel)
        {
            this.logLevel = logLevel;
            return this;
        }

        public Builder setShouldNotEncrypt(Boolean shouldNotEncrypt)
        {
            this.shouldNotEncrypt = shouldNotEncrypt;
            return this;
        }

        public Builder setLocalStorageStrategy(LocalStorageStrategy localStorageStrategy)
        {
            this.localStorageStrategy = localStorageStrategy;
            return this;
        }

        //It is just loading of the settings
        public Builder setTaskSettings(TaskSettings taskSettings)
        {
            agentID = taskSettings.getAgent_id();
            taskID = taskSettings.getTask_id();
            // Each NodeInfo is cut down to its IP and JMX credentials; a null node list throws
            // NullPointerException in the loop.
            targetNodes = prepareNodes(taskSettings.getTarget_nodes());
            sleepMode = taskSettings.getSleep_mode();
            csvFileSize = taskSettings.getCsv_file_size();
            s3BucketSettings = taskSettings.getS3();
            shouldNotEncrypt = taskSettings.isShould_not_encrypt();
            logLevel = taskSettings.getLogger_level();
            // Enum valueOf needs an exact constant name: any other string throws
            // IllegalArgumentException and null throws NullPointerException.
            localStorageStrategy = LocalStorageStrategy.valueOf(taskSettings.getLocal_storage_strategy());
            return this;
        }

        private List<TaskNodeDescription> prepareNodes(List<NodeInfo> fullNodesInfo)
        {
            List<TaskNodeDescription> taskNodesInfo = new ArrayList<>();
            for (NodeInfo nodeInfo : fullNodesInfo) {
                taskNodesInfo.add(
                    new TaskNodeDescription(
                        nodeInfo.getIp(),
                        nodeInfo.getJmxUser(),
                        nodeInfo.getJmxPassword()));
            }
            return taskNodesInfo;
        }

        public TaskDescriptor build()
        {
            // A missing ID becomes "Task-" plus a random UUID. It is stored back in the builder,
            // so a second build() from the same builder reuses it.
            if (taskID == null) {
                taskID = "Task-" + UUID.randomUUID();
            }
            // The node list is the only required value, and a null fails here with this message.
            Objects.requireNonNull(targetNodes, "targetNodes can't be null");
            // Zero means unset, so an explicit 0 also becomes 10; negative values pass through
            // unchanged.
            if (sleepMode == 0) {
                sleepMode = 10;
            }
            // Zero likewise means unset and becomes 10 * 1024 = 10240.
            if (csvFileSize == 0) {
                csvFileSize = 10 * 1024;
            }
            if (shouldNotEncrypt == null) {
                shouldNotEncrypt = false;
            }
            if (localStorageStrategy == null) {
                localStorageStrategy = LocalStorageStrategy.CONSTANT;
            }
            // Both null and the empty string fall back to INFO; a string of spaces is kept.
            if ("".equals(logLevel) || logLevel == null) {
                logLevel = "INFO";
            }

            return new TaskDescriptor(this);
        }

        public String getAgentID()
        {
            return agentID;
        }
    }
}
