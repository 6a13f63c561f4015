/*
 * Describes one target node: its address and port, login credentials, key path and passphrase, JMX
 * credentials, remote and local config and data locations, and the OS and database version, which
 * are filled in after construction through setters. Instances normally come from getBuilder(),
 * whose setters ignore null (or a zero port) for some fields and reject null local paths, and
 * whose build() requires an ip. getNode finds a node by ip among the nodes held by AgentSettings.
 * Equality and hashing use only ip and port, so two instances for the same endpoint with different
 * credentials or paths are equal and collapse to one entry in a hash set.
 */
package com.amazon.sct.nosqlextractor.structures;

import com.amazon.sct.nosqlextractor.exceptions.InvalidParameterStateExceptions;
import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;

import java.util.Objects;

public class NodeInfo implements Cloneable {
    private final String ip;
    private final int port;
    private final String userName;
    private final String password;
    private final String publicKeyPath;
    private final String passphrase;
    /**
     * The JMX and path fields below are not final because the chaining setters can replace them
     * after the object is built.
     */
    private String jmxUser;
    private String jmxPassword;
    private String nodeConfigPath;
    private String localConfigPath;
    private String nodeDataRoot;
    private String localDataRoot;

    /**
     * The builder never sets osInfo or version; both stay null until setOsInfo or setVersion is
     * called.
     */
    private OSInfo osInfo;

    private DatabaseVersion version;

    /**
     * Leaves ip and every credential null and port at -1; unlike the builder path, nodeConfigPath
     * gets no default here and stays null.
     */
    public NodeInfo() {
        this.ip = null;
        this.port = -1;
        this.userName = null;
        this.password = null;
        this.jmxUser = null;
        this.jmxPassword = null;
        this.passphrase = null;
        this.publicKeyPath = null;
    }

    /**
     * Copies every builder field except that a null nodeConfigPath becomes "/etc/cassandra":
     * Objects.toString(null, "/etc/cassandra") returns the default, while a set value such as
     * "/opt/conf" passes through unchanged.
     */
    private NodeInfo(Builder builder) {
        this.ip = builder.ip;
        this.port = builder.port;
        this.userName = builder.userName;
        this.password = builder.password;
        this.jmxUser = builder.jmxUser;
        this.jmxPassword = builder.jmxPassword;
        this.nodeConfigPath = Objects.toString(builder.nodeConfigPath, "/etc/cassandra");
        this.localConfigPath = builder.configPath;
        this.nodeDataRoot = builder.nodeDataRoot;
        this.localDataRoot = builder.localDataRoot;
        this.publicKeyPath = builder.publicKeyPath;
        this.passphrase = builder.passphrase;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getJmxUser() {
        return jmxUser;
    }

    public String getJmxPassword() {
        return jmxPassword;
    }

    public OSInfo getOsInfo() {
        return osInfo;
    }

    public String getNodeConfigPath() {
        return nodeConfigPath;
    }

    public String getLocalConfigPath() {
        return localConfigPath;
    }

    public String getNodeDataRoot() {
        return nodeDataRoot;
    }

    public String getLocalDataRoot() {
        return localDataRoot;
    }

    /**
     * Each of these setters returns this so calls can be chained; setOsInfo and setVersion return
     * void.
     */
    public NodeInfo setJmxUsername(String jmxUser) {
        this.jmxUser = jmxUser;
        return this;
    }

    public NodeInfo setJmxPassword(String jmxPassword) {
        this.jmxPassword = jmxPassword;
        return this;
    }

    public NodeInfo setLocalConfigPath(String localConfigPath) {
        this.localConfigPath = localConfigPath;
        return this;
    }

    public NodeInfo setLocalDataRoot(String localDataRoot) {
        this.localDataRoot = localDataRoot;
        return this;
    }

    public void setOsInfo(OSInfo osInfo) {
        this.osInfo = osInfo;
    }

    public DatabaseVersion getVersion() {
        return version;
    }

    public void setVersion(DatabaseVersion version) {
        this.version = version;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public String getPublicKeyPath() {
        return publicKeyPath;
    }

    /**
     * Scans AgentSettings' target nodes in order and returns the first stored instance whose ip
     * equals the argument, ignoring the port, so with two nodes on one ip the earlier entry wins;
     * if none matches, it throws UnsupportedOperationException.
     */
    public static NodeInfo getNode(String ip) {
        for (NodeInfo info : AgentSettings.getInstance().getTarget_nodes()) {
            if (info.getIp().equals(ip)) return info;
        }
        throw new UnsupportedOperationException("Node not found!");
    }

    @Override
    public NodeInfo clone() {
        try {
            return (NodeInfo) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex);
        }
    }

    @Override
    public String toString() {
        // The password is shown as a fixed mask; the passphrase, key path and JMX credentials are
        // left out. The trailing line separator prints each node on its own line when a collection
        // of nodes is printed.
        return "NodeInfo{" + "ip='" + ip + '\'' + ", port=" + port + ", userName='" + userName + '\''
                               + ", password='********', osInfo=" + osInfo
                               + ", node path to config file='" + nodeConfigPath + '\''
                               + ", local path to config file='" + localConfigPath + '\''
                               + ", node path to data roo='" + nodeDataRoot + '\''
                               + ", local path to data roo='" + localDataRoot + '\''
                               + ", version=" + version + '}' + System.lineSeparator();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NodeInfo nodeInfo = (NodeInfo) o;
        // Only ip and port are compared; credentials, paths, OS and version do not affect
        // equality.
        return port == nodeInfo.port && Objects.equals(ip, nodeInfo.ip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, port);
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * Default values: port 22 and empty strings for the login and JMX credentials; the key path,
     * passphrase and all paths start as null.
     */
    public final static class Builder {
        private static final String DEFAULT_KEY_FOLDER = "keys";
        private String ip;
        private int port = 22;
        private String userName = "";
        private String password = "";
        private String jmxUser = "";
        private String jmxPassword = "";
        private String publicKeyPath;
        private String passphrase;
        private String nodeConfigPath;
        private String configPath;
        private String nodeDataRoot;
        private String localDataRoot;

        private Builder() {

        }

        public Builder setIp(String ip) {
            // A null argument is ignored, so the previous value (null at first) stays, and build()
            // then fails.
            if (ip != null) this.ip = ip;
            return this;
        }

        public Builder setPort(int port) {
            // Zero is ignored, so setPort(0) keeps the default 22; negative values are stored as
            // given.
            if (port != 0) this.port = port;
            return this;
        }

        public Builder setUserName(String userName) {
            if (userName != null) this.userName = userName;
            return this;
        }

        public Builder setPassword(String password) {
            if (password != null) this.password = password;
            return this;
        }

        public Builder setJmxUser(String jmxUser) {
            // The JMX setters store null as given, which replaces the empty-string default.
            this.jmxUser = jmxUser;
            return this;
        }
        public Builder setPublicKeyPath(String path) {
            if (path != null) this.publicKeyPath = path;
            return this;
        }

        public Builder setJmxPassword(String jmxPassword) {
            this.jmxPassword = jmxPassword;
            return this;
        }

        public Builder setNodeConfigPath(String nodeConfigPath) {
            this.nodeConfigPath = nodeConfigPath;
            return this;
        }

        public Builder setLocalConfigPath(String localConfigPath) {
            // A null argument throws InvalidParameterStateExceptions, whereas the credential
            // setters ignore null; if this setter is never called, the field still stays null.
            if (localConfigPath == null) throwException("Local config path can`t ne null!");
            this.configPath = localConfigPath;
            return this;
        }

        public Builder setNodeDataRoot(String nodeDataRoot) {
            this.nodeDataRoot = nodeDataRoot;
            return this;
        }

        public Builder setLocalDataRoot(String localDataRoot) {
            if (localDataRoot == null) throwException("Local date root can`t ne null!");
            this.localDataRoot = localDataRoot;
            return this;
        }


        public Builder setPassphrase(String passphrase) {
            this.passphrase = passphrase;
            return this;
        }

        public NodeInfo build() {
            // This is the only check in build(): a missing ip throws NullPointerException, and
            // every other field may stay at its default or null.
            Objects.requireNonNull(ip);
            return new NodeInfo(this);
        }

        /**
         * The message and any extra arguments are passed unchanged to
         * InvalidParameterStateExceptions.
         */
        private void throwException(String msg, String... arg) {
            throw new InvalidParameterStateExceptions(msg, arg);
        }
    }
}
