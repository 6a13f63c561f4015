/*
 * Loads Cassandra's YAML configuration through the base loader and then rewrites parts of it. Four
 * known snitch names are swapped for the adapter snitch classes in this package. Data directories
 * are taken from the target nodes in the agent settings file. Commit log and saved cache
 * directories are moved under the JVM temp directory. loadFromSettings puts the custom class
 * loader on the current thread while it parses the settings and sets the system class loader back
 * once parsing succeeds.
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
	public Config loadConfig() throws ConfigurationException {
		Config config = super.loadConfig();
		// Only these four short names are mapped; any other value, including a fully qualified
		// class name, passes through unchanged.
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
		// One directory per target node, in the order the settings file lists the nodes.
		config.data_file_directories = loadFromSettings();
		String tempDir = System.getProperty("java.io.tmpdir");
		config.commitlog_directory = Paths.get(tempDir,"commit_log").toString();
		config.saved_caches_directory = Paths.get(tempDir,  "saved_cache").toString();
		return config;
	}

	/**
	 * Reads the local data roots of the target nodes from the agent settings file,
	 * using the custom class loader while parsing.
	 */
	private String[] loadFromSettings() {
		// The context class loader is switched before SnakeYAML runs, so parsing happens under the
		// custom loader.
		Thread.currentThread().setContextClassLoader(ServiceEnvironment.getCustomLoader());
		String[] result;
		try(InputStream in = Files.newInputStream(Paths.get(ServiceEnvironment
				.getSettingsStorageDir(),"aws-agent-settings.yaml"))) {
			result = new Yaml(new ConfigConstructor(AgentSettings.class))
					.loadAs(in, AgentSettings.class)
					.getTarget_nodes()
					.stream()
					.map(NodeInfo::getLocalDataRoot)
					.toArray(String[]::new);
		}catch (IOException e){
			e.printStackTrace();
			// An I/O failure is rethrown as the ConfigurationException type that loadConfig
			// declares.
			throw new ConfigurationException(e.getMessage());
		}
		// The system loader is restored only on the success path.
		Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
		return result;
	}
}
