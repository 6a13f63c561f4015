/*
 * Round-trips agent settings through the settings file. The test builds defaults with one node and
 * an SSL block, flushes them, checks that no secret appears as plain text, then loads the file
 * back and compares every field. It also checks the server.port system property, which loading is
 * expected to reject when out of range and to write into the file when valid.
 */
package com.amazon.sct.nosqlextractor.services.configuration.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.sct.nosqlextractor.environment.ServiceEnvironment;
import com.amazon.sct.nosqlextractor.exceptions.SettingsFileException;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class AgentSettingsTest {

    @Test
    void flushedSettingsLoadBackAndPortIsOverridden() throws Exception {
        // getDefault also replaces the process-wide instance.
        AgentSettings settings = AgentSettings.getDefault();
        settings.getTarget_nodes().add(NodeInfo.getBuilder().setIp("127.0.0.1").setPort(2222)
                .setUserName("cassandra").setPassword("nodeSecret1").setPublicKeyPath("/keys/id_rsa")
                .setPassphrase("phraseSecret1").setNodeDataRoot("/var/lib/cassandra/data")
                .setLocalConfigPath("/mnt/conf/cassandra.yaml").setLocalDataRoot("/mnt/data").build());
        settings.setSsl(SSLSettings.getBuilder().setKeyStorePath("/k.jks").setKeyStorePassword("storeSecret1")
                .setTrustStorePath("/t.jks").build());
        settings.setData_root(new File("/tmp/extractor-out"));
        settings.flush();

        Path file = Paths.get(ServiceEnvironment.getSettingsStorageDir(), "aws-agent-settings.yaml");
        String text = Files.readString(file);
        // The message argument prints the whole file when the check fails.
        assertFalse(text.contains("nodeSecret1") || text.contains("phraseSecret1") || text.contains("storeSecret1"), text);

        System.setProperty("server.port", "70000");
        // 70000 is above the largest TCP port, 65535, so loading must fail.
        assertThrows(SettingsFileException.class, SettingsLoader::loadSettings);
        System.setProperty("server.port", "8443");
        AgentSettings loaded = SettingsLoader.loadSettings();
        // Cleared so that the override doesn't leak into other tests in the same JVM.
        System.clearProperty("server.port");

        NodeInfo node = loaded.getTarget_nodes().get(0);
        assertEquals("127.0.0.1", node.getIp());
        assertEquals(2222, node.getPort());
        assertEquals("cassandra", node.getUserName());
        // Secrets come back decrypted to the values set before flush.
        assertEquals("nodeSecret1", node.getPassword());
        assertEquals("phraseSecret1", node.getPassphrase());
        assertEquals("/keys/id_rsa", node.getPublicKeyPath());
        assertEquals("/var/lib/cassandra/data", node.getNodeDataRoot());
        assertEquals("/mnt/conf/cassandra.yaml", node.getLocalConfigPath());
        assertEquals("/mnt/data", node.getLocalDataRoot());
        assertEquals("/k.jks", loaded.getSsl().getKeyStorePath());
        assertEquals("storeSecret1", loaded.getSsl().getKeyStorePassword());
        assertEquals("/t.jks", loaded.getSsl().getTrustStorePath());
        assertEquals(settings.getLog(), loaded.getLog());
        assertEquals(new File("/tmp/extractor-out"), loaded.getData_root());
        // Loading with the 8443 override is expected to have rewritten the file with that port.
        assertTrue(Files.readString(file).contains("server_port: 8443"));

        Logger.AGENT.writeInfo("agent log opened");
        // The agent log file must appear in the output folder of the loaded log settings once
        // something is written.
        assertTrue(new File(loaded.getLog().getOut_folder(), "agent.log").exists());

        // SSL settings with no store passwords, as a settings file without them loads.
        assertTrue(new SSLSettings().toString().contains("key_store_path: null"));
    }
}
