/*
 * Holds the agent's settings as one process-wide instance, which getInstance loads lazily from the
 * settings file and getDefault replaces with fresh defaults. flush writes the fields back as YAML
 * in the layout ConfigConstructor reads, with the nodes block built by
 * ConfigConstructor.getNodesAsYAML and the ssl and log blocks built by those classes. getInstance
 * and getDefault are synchronized on the class, so they don't race on instance; the setters and
 * flush are not.
 */
package com.amazon.sct.nosqlextractor.services.configuration.settings;

import com.amazon.sct.nosqlextractor.environment.ServiceEnvironment;
import com.amazon.sct.nosqlextractor.exceptions.SettingsFileException;
import com.amazon.sct.nosqlextractor.logger.Logger;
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
 * Agent settings, kept in aws-agent-settings.yaml in ServiceEnvironment.getSettingsStorageDir().
 * Field names are the keys of the file.
 */
public class AgentSettings {
    /**
     * The settings of this process: the loaded ones, or a fresh default that is being configured.
     */
    private static AgentSettings instance;

    private Integer server_port;
    private File data_root;
    private List<NodeInfo> target_nodes = new ArrayList<>();
    private SSLSettings ssl;
    private LoggerSettings log;

    public static synchronized AgentSettings getInstance() {
        // Loads only on the first call. A failed load leaves instance null, so the next call tries
        // again, and the IOException is rethrown unchecked as SettingsFileException.
        if (instance == null) {
            try {
                instance = SettingsLoader.loadSettings();
            } catch (IOException e) {
                throw new SettingsFileException("Can`t load settings: %s", e.getMessage());
            }
        }
        return instance;
    }

    /**
     * Fresh default settings, which become the settings of this process.
     */
    public static synchronized AgentSettings getDefault() {
        // Defaults set only the log block and data_root, which is the home folder; server_port and
        // ssl stay null and target_nodes stays empty. Assigning instance drops any settings loaded
        // before.
        AgentSettings settings = new AgentSettings();
        settings.log = LoggerSettings.getDefault();
        settings.data_root = new File(ServiceEnvironment.getRootProjectStorageDir());
        instance = settings;
        return settings;
    }

    public List<NodeInfo> getTarget_nodes() {
        return target_nodes;
    }

    public void setTarget_nodes(List<NodeInfo> target_nodes) {
        this.target_nodes = target_nodes;
    }

    public File getData_root() {
        return data_root;
    }

    public void setData_root(File data_root) {
        this.data_root = data_root;
    }

    public SSLSettings getSsl() {
        return ssl;
    }

    public void setSsl(SSLSettings ssl) {
        this.ssl = ssl;
    }

    public LoggerSettings getLog() {
        return log;
    }

    public void setLog(LoggerSettings log) {
        this.log = log;
    }

    public void setServer_port(Integer server_port) {
        this.server_port = server_port;
    }

    /**
     * Writes these settings to the settings file, passwords encrypted, readable by the owner only.
     */
    public void flush() throws Exception {
        StringBuilder builder = new StringBuilder();
        // Null fields are left out of the file rather than written as null.
        if (server_port != null) {
            builder.append("server_port: ").append(server_port).append("\n\n");
        }
        if (data_root != null) {
            builder.append("data_root: ").append(ConfigConstructor.quote(data_root.getPath())).append("\n\n");
        }
        // The nodes block is always written; an empty list gives "target_nodes: []".
        builder.append(ConfigConstructor.getNodesAsYAML(target_nodes)).append('\n');
        if (ssl != null) {
            builder.append(ssl.getSSLSettingsAsYAML(true)).append("\n\n");
        }
        if (log != null) {
            builder.append(log);
        }
        Path file = Paths.get(ServiceEnvironment.getSettingsStorageDir(), SettingsLoader.SETTINGS_FILE_NAME);
        // Creates the settings folder so that the first flush on a fresh home doesn't fail.
        Files.createDirectories(file.getParent());
        Files.write(file, builder.toString().getBytes(StandardCharsets.UTF_8));
        FileUtil.set0660PermissionFor(file.toFile(), Logger.CONFIGURATOR);
    }

    /**
     * Writes the settings, without passwords, to the agent log.
     */
    public void dumpSettings() {
        Logger.AGENT.writeInfo("Agent settings: %s", this);
    }

    @Override
    public String toString() {
        // Lines are joined with the platform separator, while flush always uses "\n".
        return "server_port: " + server_port + System.lineSeparator()
                + "data_root: " + data_root + System.lineSeparator()
                + "target_nodes: " + target_nodes + System.lineSeparator()
                + ssl + System.lineSeparator()
                + log;
    }
}
