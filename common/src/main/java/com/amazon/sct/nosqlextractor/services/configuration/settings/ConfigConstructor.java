/*
 * Turns the settings YAML into objects and back. Reading swaps SnakeYAML's mapping constructor for
 * ConstructSettings, which catches mappings whose target type is NodeInfo or SSLSettings, flattens
 * them to a map of strings, and builds the object with its builder after decrypting its secrets.
 * Other mappings fall through to the usual bean construction. Writing goes the other way in
 * getNodesAsYAML, encrypting each secret under the same key name that reading decrypts it with.
 */
package com.amazon.sct.nosqlextractor.services.configuration.settings;

import com.amazon.sct.nosqlextractor.exceptions.DecryptStringException;
import com.amazon.sct.nosqlextractor.security.CryptographicManager;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeId;

/**
 * Reads the settings files. Target nodes and the ssl block have no bean setters, so they are built
 * through their builders, with their passwords decrypted; every other block is read as a bean.
 */
public class ConfigConstructor extends Constructor {
    /**
     * Key names of the encrypted values, the same that "--crypto WORD" and "--crypto PHRASE" use.
     */
    static final String PASSWORD_KEY = "node.password";
    static final String PASSPHRASE_KEY = "key.passphrase";
    /**
     * Marker of a JMX password that can't be decrypted; the task waits for a new one.
     */
    public static final String NOT_DECRYPTED_PASSWORD = "{password_is_not_decripted}";

    private final CryptographicManager manager = new CryptographicManager();

    public ConfigConstructor(Class<?> root) {
        super(root);
        // Replacing the constructor for the mapping node kind routes every mapping in the document
        // through ConstructSettings.
        this.yamlClassConstructors.put(NodeId.mapping, new ConstructSettings());
    }

    private class ConstructSettings extends ConstructMapping {
        @Override
        public Object construct(Node node) {
            // Dispatch is on the Java type SnakeYAML assigned to the mapping, not on its keys.
            if (NodeInfo.class.equals(node.getType())) {
                return constructNodeInfo(values(node));
            }
            if (SSLSettings.class.equals(node.getType())) {
                return constructSSLSettings(values(node));
            }
            return super.construct(node);
        }
    }

    private Map<String, String> values(Node node) {
        Map<String, String> values = new HashMap<>();
        // Every key and value becomes text through String.valueOf, so a port read as the number
        // 2222 becomes "2222"; a null value stays null.
        constructMapping((MappingNode) node).forEach((key, value) ->
                values.put(String.valueOf(key), value == null ? null : String.valueOf(value)));
        return values;
    }

    private NodeInfo constructNodeInfo(Map<String, String> values) {
        NodeInfo.Builder builder = NodeInfo.getBuilder()
                .setIp(values.get("ip"))
                .setPort(values.get("port") == null ? 0 : Integer.parseInt(values.get("port")))
                .setUserName(values.get("user_name"))
                .setPassword(decrypt(PASSWORD_KEY, values.get("password")))
                .setPublicKeyPath(values.get("public_key_path"))
                .setPassphrase(decrypt(PASSPHRASE_KEY, values.get("passphrase")))
                .setNodeConfigPath(values.get("node_config_path"))
                .setNodeDataRoot(values.get("node_data_root"));
        // Optional keys call their setters only when present, so absent ones keep the builder's
        // own values.
        if (values.get("cassandra_config") != null) {
            builder.setLocalConfigPath(values.get("cassandra_config"));
        }
        if (values.get("cassandra_storagedir") != null) {
            builder.setLocalDataRoot(values.get("cassandra_storagedir"));
        }
        if (values.get("jmx_user") != null) {
            builder.setJmxUser(values.get("jmx_user"));
        }
        if (values.get("jmx_password") != null) {
            // An undecryptable JMX password doesn't fail the load; the node is kept with the
            // NOT_DECRYPTED_PASSWORD marker instead.
            try {
                builder.setJmxPassword(decrypt(PASSWORD_KEY, values.get("jmx_password")));
            } catch (DecryptStringException e) {
                builder.setJmxPassword(NOT_DECRYPTED_PASSWORD);
            }
        }
        return builder.build();
    }

    private SSLSettings constructSSLSettings(Map<String, String> values) {
        return SSLSettings.getBuilder()
                .setKeyStorePath(values.get("key_store_path"))
                .setKeyStorePassword(decrypt(PASSPHRASE_KEY, values.get("key_store_password")))
                .setTrustStorePath(values.get("trust_store_path"))
                .setTrustStorePassword(decrypt(PASSPHRASE_KEY, values.get("trust_store_password")))
                .build();
    }

    /**
     * Null passes through as null. Any failure of the manager is wrapped in
     * DecryptStringException, and a null result from the manager is treated the same way, with a
     * message naming keyName.
     */
    private String decrypt(String keyName, String value) {
        if (value == null) {
            return null;
        }
        String result;
        try {
            result = manager.decryptDataToString(keyName, value);
        } catch (Exception e) {
            throw new DecryptStringException(e);
        }
        if (result == null) {
            throw new DecryptStringException("The value is not encrypted as " + keyName);
        }
        return result;
    }

    /**
     * Writes the nodes as the "target_nodes" block that this constructor reads, passwords encrypted.
     */
    public static String getNodesAsYAML(List<NodeInfo> nodes) throws Exception {
        // An empty list gives the flow-style empty sequence, so the key is still present when the
        // file is read back.
        if (nodes.isEmpty()) {
            return "target_nodes: []\n";
        }
        CryptographicManager manager = new CryptographicManager();
        StringBuilder builder = new StringBuilder("target_nodes:\n");
        for (NodeInfo node : nodes) {
            // Each node opens a list item with its ip, after two spaces and a dash, and the rest
            // of its keys follow, indented four spaces, in the same mapping.
            builder.append("  - ip: ").append(quote(node.getIp())).append('\n');
            // The port is always written, 0 included, since its text is never empty.
            appendValue(builder, "port", String.valueOf(node.getPort()));
            appendValue(builder, "user_name", node.getUserName());
            appendValue(builder, "password", encrypt(manager, PASSWORD_KEY, node.getPassword()));
            appendValue(builder, "public_key_path", node.getPublicKeyPath());
            appendValue(builder, "passphrase", encrypt(manager, PASSPHRASE_KEY, node.getPassphrase()));
            appendValue(builder, "node_config_path", node.getNodeConfigPath());
            appendValue(builder, "node_data_root", node.getNodeDataRoot());
            appendValue(builder, "cassandra_config", node.getLocalConfigPath());
            appendValue(builder, "cassandra_storagedir", node.getLocalDataRoot());
            appendValue(builder, "jmx_user", node.getJmxUser());
            appendValue(builder, "jmx_password", encrypt(manager, PASSWORD_KEY, node.getJmxPassword()));
        }
        return builder.toString();
    }

    private static String encrypt(CryptographicManager manager, String keyName, String value) throws Exception {
        // Empty and null secrets both give null, so appendValue leaves the key out and reading
        // gives null for it.
        return value == null || value.isEmpty() ? null : manager.encryptDataToString(keyName, value);
    }

    private static void appendValue(StringBuilder builder, String key, String value) {
        // Skipping empty values means an empty string written here is read back as an absent key.
        if (value != null && !value.isEmpty()) {
            builder.append("    ").append(key).append(": ").append(quote(value)).append('\n');
        }
    }

    /**
     * A single-quoted YAML scalar, which keeps any text as it is.
     */
    public static String quote(String value) {
        // Doubling quotes is YAML's escape inside single quotes, so it's becomes 'it''s'.
        return "'" + value.replace("'", "''") + "'";
    }
}
