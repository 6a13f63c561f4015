/*
 * Holds one task's settings, either built by the Builder from the agent's settings and a task
 * descriptor, or read back by SettingsLoader, which fills the same fields by name. flush writes
 * them as YAML lines keyed by the field names to a file named settings in the parent folder of
 * data_storage, and delete removes that file. Nodes are written through
 * ConfigConstructor.getNodesAsYAML. The S3 part uses its own representation and is appended only
 * when present.
 */
package com.amazon.sct.nosqlextractor.service.settings;

import com.amazon.sct.nosqlextractor.core.task.TaskDescriptor;
import com.amazon.sct.nosqlextractor.core.task.TaskNodeDescription;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;
import com.amazon.sct.nosqlextractor.services.configuration.settings.ConfigConstructor;
import com.amazon.sct.nosqlextractor.services.configuration.settings.S3BucketSettings;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazon.sct.nosqlextractor.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings of one task: the task descriptor merged with the agent's nodes. They are kept in
 * <data_root>/<agent_id>/<task_id>/settings, beside the data_storage and memento folders; field
 * names are the keys of the file.
 */
public class TaskSettings {
    /**
     * Package-private so that SettingsLoader resolves the same name that flush writes.
     */
    static final String SETTINGS_FILE_NAME = "settings";

    private String agent_id;
    private String task_id;
    /**
     * Starts empty, so build can add to it, and a descriptor that names no known node leaves an
     * empty list rather than null.
     */
    private List<NodeInfo> target_nodes = new ArrayList<>();
    private int sleep_mode;
    private long csv_file_size;
    private S3BucketSettings s3;
    private boolean should_not_encrypt;
    private String logger_level;
    private String local_storage_strategy;
    private File data_storage;
    private File memento_storage;

    public static Builder getBuilder() {
        return new Builder();
    }

    public String getAgent_id() {
        return agent_id;
    }

    public String getTask_id() {
        return task_id;
    }

    public List<NodeInfo> getTarget_nodes() {
        return target_nodes;
    }

    public int getSleep_mode() {
        return sleep_mode;
    }

    public long getCsv_file_size() {
        return csv_file_size;
    }

    public S3BucketSettings getS3() {
        return s3;
    }

    public boolean isShould_not_encrypt() {
        return should_not_encrypt;
    }

    public String getLogger_level() {
        return logger_level;
    }

    public String getLocal_storage_strategy() {
        return local_storage_strategy;
    }

    public File getData_storage() {
        return data_storage;
    }

    public File getMemento_storage() {
        return memento_storage;
    }

    /**
     * Needs data_storage to be set. With the Builder's layout, /d/agent-1/task-1/data_storage
     * gives /d/agent-1/task-1/settings, the same path SettingsLoader reads.
     */
    private Path getSettingsFile() {
        return Paths.get(data_storage.getParent(), SETTINGS_FILE_NAME);
    }

    /**
     * Writes the settings file; JMX and node passwords are encrypted.
     */
    public void flush() throws Exception {
        // Each key matches a field name, because loading fills the fields directly by those names.
        // The storage folders are written as their paths.
        StringBuilder builder = new StringBuilder()
                .append("agent_id: ").append(ConfigConstructor.quote(agent_id)).append('\n')
                .append("task_id: ").append(ConfigConstructor.quote(task_id)).append('\n')
                .append("sleep_mode: ").append(sleep_mode).append('\n')
                .append("csv_file_size: ").append(csv_file_size).append('\n')
                .append("should_not_encrypt: ").append(should_not_encrypt).append('\n')
                .append("logger_level: ").append(ConfigConstructor.quote(logger_level)).append('\n')
                .append("local_storage_strategy: ").append(ConfigConstructor.quote(local_storage_strategy)).append('\n')
                .append("data_storage: ").append(ConfigConstructor.quote(data_storage.getPath())).append('\n')
                .append("memento_storage: ").append(ConfigConstructor.quote(memento_storage.getPath())).append('\n')
                .append(ConfigConstructor.getNodesAsYAML(target_nodes));
        // A task without S3 settings gets no s3 section, so the field stays null when the file is
        // loaded back.
        if (s3 != null) {
            builder.append(s3.getS3SettingsRepresentation(true));
        }
        Path file = getSettingsFile();
        // Creates the task folder if it does not exist yet, so a flush can run before any data is
        // stored.
        Files.createDirectories(file.getParent());
        Files.write(file, builder.toString().getBytes(StandardCharsets.UTF_8));
        FileUtil.set0660PermissionFor(file.toFile(), Logger.AGENT);
    }

    public void delete() {
        try {
            // A missing file is not an error. Other I/O failures are logged as critical and not
            // rethrown, so delete does not throw to its caller.
            Files.deleteIfExists(getSettingsFile());
        } catch (IOException e) {
            Logger.AGENT.writeCriticalError(e);
        }
    }

    @Override
    public String toString() {
        return "TaskSettings{agent_id=" + agent_id + ", task_id=" + task_id + ", target_nodes=" + target_nodes
                + ", sleep_mode=" + sleep_mode + ", csv_file_size=" + csv_file_size + ", s3=" + s3
                + ", should_not_encrypt=" + should_not_encrypt + ", logger_level=" + logger_level
                + ", local_storage_strategy=" + local_storage_strategy + ", data_storage=" + data_storage
                + ", memento_storage=" + memento_storage + '}';
    }

    /**
     * build reads all three inputs, so each setter must be called before build.
     */
    public static final class Builder {
        private AgentSettings agentSettings;
        private TaskDescriptor descriptor;
        private String agentID;

        private Builder() {
        }

        public Builder setAgentSettings(AgentSettings agentSettings) {
            this.agentSettings = agentSettings;
            return this;
        }

        public Builder setTaskDescriptor(TaskDescriptor descriptor) {
            this.descriptor = descriptor;
            return this;
        }

        public Builder setAgentID(String agentID) {
            this.agentID = agentID;
            return this;
        }

        /**
         * The task's nodes are copies of the agent's nodes that the descriptor names, with the
         * descriptor's JMX credentials.
         */
        public TaskSettings build() {
            TaskSettings settings = new TaskSettings();
            settings.agent_id = agentID;
            settings.task_id = descriptor.getTaskID();
            for (TaskNodeDescription node : descriptor.getTargetNodes()) {
                for (NodeInfo info : agentSettings.getTarget_nodes()) {
                    if (info.getIp().equals(node.getIp())) {
                        // Each added node is the result of clone, with the descriptor's JMX
                        // username and password set on it.
                        settings.target_nodes.add(info.clone()
                                .setJmxUsername(node.getJmxUsername())
                                .setJmxPassword(node.getJmxPassword()));
                    }
                }
            }
            settings.sleep_mode = descriptor.getSleepMode();
            settings.csv_file_size = descriptor.getCsvFileSize();
            settings.s3 = descriptor.getS3();
            settings.should_not_encrypt = descriptor.isShouldNotEncrypt();
            settings.logger_level = descriptor.getLogLevel();
            // Stored by enum constant name, so the strategy can be turned back into the enum when
            // a descriptor is rebuilt from these settings.
            settings.local_storage_strategy = descriptor.getLocalStorageStrategy().name();
            // Both storage folders sit under the absolute data root, then the agent id, then the
            // task id. For example, root /d, agent-1 and task-1 give
            // /d/agent-1/task-1/data_storage and /d/agent-1/task-1/memento.
            File taskRoot = Paths.get(agentSettings.getData_root().getAbsolutePath(), agentID, settings.task_id).toFile();
            settings.data_storage = new File(taskRoot, "data_storage");
            settings.memento_storage = new File(taskRoot, "memento");
            return settings;
        }
    }
}
