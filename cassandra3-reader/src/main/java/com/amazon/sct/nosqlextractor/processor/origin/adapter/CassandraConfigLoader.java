/*
 * Makes Cassandra's YAML configuration loading usable for reading files outside a running cluster.
 * The parent parses the YAML first. Four known snitch names are then replaced by the Echo adapter
 * classes in this package. The data directories come from the agent settings file, and the other
 * write directories move under the JVM temp directory.
 */
package com.amazon.sct.nosqlextractor.processor.origin.adapter;

import com.amazon.sct.nosqlextractor.environment.ServiceEnvironment;
import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;
import com.amazon.sct.nosqlextractor.services.configuration.settings.ConfigConstructor;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cassandra.config.Config;
import org.apache.cassandra.config.YamlConfigurationLoader;
import org.apache.cassandra.exceptions.ConfigurationException;
import org.yaml.snakeyaml.Yaml;

public class CassandraConfigLoader extends YamlConfigurationLoader {
    @Override
    public Config loadConfig() throws org.apache.cassandra.exceptions.ConfigurationException {
        Config config = super.loadConfig();
        // Only these four names are mapped; any other snitch value stays as the YAML gave it.
        switch (config.endpoint_snitch) {
        case "Ec2Snitch":
            config.endpoint_snitch = "com.amazon.sct.nosqlextractor.processor.origin.adapter.EchoEC2Snitch";
            break;
        case "PropertyFileSnitch":
            config.endpoint_snitch = "com.amazon.sct.nosqlextractor.processor.origin.adapter.EchoPropertyFileSnitch";
            break;
        case "GossipingPropertyFileSnitch":
            config.endpoint_snitch = "com.amazon.sct.nosqlextractor.processor.origin.adapter.EchoGossipingPropertyFileSnitch";
            break;
        case "Ec2MultiRegionSnitch":
            config.endpoint_snitch = "com.amazon.sct.nosqlextractor.processor.origin.adapter.EchoEc2MultiRegionSnitch";
            break;
        }
        // The data directories come from the agent settings, one per target node, not from the
        // YAML.
        config.data_file_directories = loadFromSettings();

        // The remaining directories are placed under java.io.tmpdir; with /tmp this gives
        // /tmp/hints, /tmp/commit_log and so on.
        String tempDir = System.getProperty("java.io.tmpdir");
        config.cdc_raw_directory = Paths.get(tempDir, "cdc_row").toString();
        config.hints_directory = Paths.get(tempDir, "hints").toString();
        config.commitlog_directory = Paths.get(tempDir, "commit_log").toString();
        config.saved_caches_directory = Paths.get(tempDir, "saved_cache").toString();

        return config;
    }

    private String[] loadFromSettings() {
        // The custom loader is the context class loader while the settings YAML is parsed, and the
        // system loader is set back once parsing succeeds.
        Thread.currentThread().setContextClassLoader(ServiceEnvironment.getCustomLoader());
        String[] result;
        // The array keeps the order of the target nodes, so nodes A and B give A's local data
        // root, then B's.
        try (InputStream in = Files.newInputStream(Paths.get(ServiceEnvironment.getSettingsStorageDir(), "aws-agent-settings.yaml"))) {
            result = ((AgentSettings) new Yaml(new ConfigConstructor(AgentSettings.class)).loadAs(in, AgentSettings.class))
                    .getTarget_nodes().stream()
                    .map(NodeInfo::getLocalDataRoot)
                    .toArray(String[]::new);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConfigurationException(e.getMessage());
        }
        Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
        return result;
    }
}
