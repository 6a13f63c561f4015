/*
 * Asks how many nodes to configure (1 to 100, default 1). For each node it runs a fixed sequence
 * of sub-prompts that fill one shared Container with the address, port, credentials, key and
 * Cassandra paths. Each filled container becomes a NodeInfo with derived local config and data
 * paths. That NodeInfo is inserted into the shared settings' target node list, flushed and passed
 * to MountFolders; a failed mount check prints a warning instead of stopping. The Container's IP
 * set is static, so IPs entered for earlier nodes remain visible to the steps of later nodes.
 */
package com.amazon.sct.nosqlextractor.console.provider;

import com.amazon.sct.nosqlextractor.IpUtil;
import com.amazon.sct.nosqlextractor.console.Console;
import com.amazon.sct.nosqlextractor.console.MountFolders;
import com.amazon.sct.nosqlextractor.console.provider.nodeinfo.AbstractNodeInfoProvider;
import com.amazon.sct.nosqlextractor.console.provider.nodeinfo.IpProvider;
import com.amazon.sct.nosqlextractor.console.provider.nodeinfo.PathToCassandraConfigProvider;
import com.amazon.sct.nosqlextractor.console.provider.nodeinfo.PathToCassandraDataProvider;
import com.amazon.sct.nosqlextractor.console.provider.nodeinfo.PortProvider;
import com.amazon.sct.nosqlextractor.console.provider.nodeinfo.PreviousNodeParamProvider;
import com.amazon.sct.nosqlextractor.console.provider.nodeinfo.UserNameProvider;
import com.amazon.sct.nosqlextractor.console.provider.nodeinfo.UserPasswordProvider;
import com.amazon.sct.nosqlextractor.console.provider.nodeinfo.publickey.PublicKeyProvider;
import com.amazon.sct.nosqlextractor.environment.ServiceEnvironment;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NodesInfoProvider extends AbstractSettingsProvider {

    /**
     * Steps run in this order for every node. As soon as any step sets usePreviousParam, the rest
     * are skipped for that node, so IpProvider always runs while the later steps run only when no
     * earlier step chose reuse.
     */
    private final List<AbstractNodeInfoProvider> steps = Arrays.asList(
            new IpProvider(),
            new PreviousNodeParamProvider(),
            new PortProvider(),
            new UserNameProvider(),
            new UserPasswordProvider(),
            new PublicKeyProvider(),
            new PathToCassandraConfigProvider(),
            new PathToCassandraDataProvider()
    );
    /**
     * Captured in readConsole so that action, which the base loop calls, can hand the same console
     * to each sub-prompt.
     */
    private Console console;

    @Override
    public void readConsole(Console console) throws Exception {
        // Must be assigned before super.readConsole, because the base loop calls action, which
        // reads this field.
        this.console = console;
        super.readConsole(console);
    }

    @Override
    protected boolean validate(String input) {
        // Accepts 1 to 99 without a leading zero, or exactly 100. For example, 7 and 100 pass,
        // while 0, 05 and 101 fail.
        return input.matches("^([1-9][0-9]?|100)$");
    }

    @Override
    protected void printIntroduction() {
        print("Enter the number of data providers nodes [1]: ");
    }

    @Override
    protected String getDefault() {
        return  "1";
    }

    @Override
    protected void printError(String line) {
        println("Warning!" +
                "The value %s does not match the expected parameter." +
                "Please make sure that the entered value  matches the pattern:" +
                "\"number between 1 and 100\"", line);
    }

    @Override
    public void action(String input) throws Exception {
        // One container serves every node, and only usePreviousParam and index are reset for each
        // node. When a step ends the sequence early, the skipped fields still hold the previous
        // node's values and go into this node's NodeInfo.
        Container container = new Container();
        // The input has already passed validate, so parseInt sees a number from 1 to 100. It is
        // parsed again on each iteration.
        for (int i = 0; i < Integer.parseInt(input); i++) {
            container.setUsePreviousParam(false);
            container.setIndex(i);
            for (AbstractNodeInfoProvider step : steps) {
                step.to(container).readConsole(console);
                if (container.isUsePreviousParam()) {
                    // the previous node's parameters are reused, so the remaining steps are skipped
                    break;
                }
            }

            final NodeInfo nodeInfo = buildFromContainer(container);
            nodeInfo.setLocalConfigPath(buildLocalConfigPath(nodeInfo));
            nodeInfo.setLocalDataRoot(buildLocalDataPath(nodeInfo));
            // Inserts at position i, shifting any entries already at or after i instead of
            // replacing them. The settings are flushed after every node rather than once at the
            // end.
            getSettings().getTarget_nodes().add(i, nodeInfo);
            getSettings().flush();
            // Mounting runs before the check. A failed check only prints the warning, and the loop
            // continues with the next node.
            MountFolders.getInstance().run(nodeInfo);

            if(!MountFolders.checkMount(nodeInfo)) {
                printMountWarning(nodeInfo.getIp());
            }else {
                MountFolders.checkMntFolderEmpty(nodeInfo);
            }
        }
    }

    private String buildLocalDataPath(NodeInfo info) throws IOException {
        Path path;
        if (IpUtil.isLocalHost(info)) {
            path = Paths.get(info.getNodeDataRoot());
        } else {
            path = Paths.get(ServiceEnvironment.getMntStorageDir(), info.getIp() + "_node", "data", "data");
            if (Files.notExists(path)) {
                Files.createDirectories(path);
            }
        }
        return path.toString();
    }

    /**
     * Always returns a path ending in cassandra.yaml. The directory is the entered config path for
     * a local node; otherwise it is the mount storage directory plus ip_node/conf, created if
     * missing.
     */
    private String buildLocalConfigPath(NodeInfo info) throws IOException {
        Path path;
        if (IpUtil.isLocalHost(info)) {
            path = Paths.get(info.getNodeConfigPath());
        } else {
            path = Paths.get(ServiceEnvironment.getMntStorageDir(), info.getIp() + "_node", "conf");
            if (Files.notExists(path)) {
                Files.createDirectories(path);
            }
        }
        return Paths.get(path.toString(), "cassandra.yaml").toString();
    }

    private void mkdirs(String path) {
        File projectDir = new File(path);
        if (!projectDir.exists()) {
            projectDir.mkdirs();
        }
    }

    private void printMountWarning(String ip) {
        // The escape codes colour the first line red and then reset it. The message names the
        // settings file to edit and the jar to rerun with -mnt.
        println("%sNode [%s] was not successful mounted.%s\n" +
                "Check node parameters in %s and try again \n" +
                "using command 'sudo java -jar %s -mnt'", "\u001b[31m",
                ip, "\u001b[0m",
                Paths.get(ServiceEnvironment.getSettingsStorageDir(), "aws-agent-settings.yaml"),
                ServiceEnvironment.getMainProjectFile());
    }

    /**
     * Copies the prompt fields into a NodeInfo. index, useKeyFile and usePreviousParam are not
     * passed on.
     */
    private NodeInfo buildFromContainer(final Container container) {
        return NodeInfo.getBuilder()
                .setIp(container.ip)
                .setPort(container.getPort())
                .setNodeConfigPath(container.getNodeConfigPath())
                .setNodeDataRoot(container.getNodeDataRoot())
                .setUserName(container.getUserName())
                .setPassword(container.getPassword())
                .setPassphrase(container.getPassphrase())
                .setPublicKeyPath(container.getPublicKeyPath())
                .build();
    }

    /**
     * Mutable scratch object that the step providers read and write while prompting for one node;
     * its setters do no checking.
     */
    public static class Container {

        /**
         * Static, so every IP ever passed to setIp, from any container or node, stays here for the
         * life of the class. clear does not empty it, and candidatesSize counts these IPs.
         */
        private static final Set<String> candidatesIP = new HashSet<>();

        private int index;
        private String ip;
        private String nodeConfigPath;
        private String nodeDataRoot;
        private int port;
        private String userName;
        private String password;
        private String passphrase;
        private String publicKeyPath;
        private boolean useKeyFile;
        private boolean usePreviousParam;

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            candidatesIP.add(ip);
            this.ip = ip;
        }

        public boolean isContainsIp(String ip) {
            return candidatesIP.contains(ip);
        }

        public int candidatesSize() {
            return candidatesIP.size();
        }

        /**
         * Resets the per-node fields but leaves ip, index and the shared IP set untouched.
         */
        public void clear() {
            setNodeConfigPath(null);
            setNodeDataRoot(null);
            setPort(0);
            setUserName(null);
            setPassword(null);
            setPassphrase(null);
            setPublicKeyPath(null);
            setUseKeyFile(false);
            setUsePreviousParam(false);
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getNodeConfigPath() {
            return nodeConfigPath;
        }

        public void setNodeConfigPath(String nodeConfigPath) {
            this.nodeConfigPath = nodeConfigPath;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getPublicKeyPath() {
            return publicKeyPath;
        }

        public void setPublicKeyPath(String publicKeyPath) {
            this.publicKeyPath = publicKeyPath;
        }

        public String getNodeDataRoot() {
            return nodeDataRoot;
        }

        public void setNodeDataRoot(String nodeDataRoot) {
            this.nodeDataRoot = nodeDataRoot;
        }

        public String getPassphrase() {
            return passphrase;
        }

        public void setPassphrase(String passphrase) {
            this.passphrase = passphrase;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public boolean isUsePreviousParam() {
            return usePreviousParam;
        }

        public void setUsePreviousParam(boolean usePreviousParam) {
            this.usePreviousParam = usePreviousParam;
        }

        public boolean isUseKeyFile() {
            return useKeyFile;
        }

        public void setUseKeyFile(boolean useKeyFile) {
            this.useKeyFile = useKeyFile;
        }
    }
}
