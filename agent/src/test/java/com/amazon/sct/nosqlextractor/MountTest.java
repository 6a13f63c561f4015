package com.amazon.sct.nosqlextractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.sct.nosqlextractor.security.CryptographicManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --configure and --mount of a remote node's folders with sshfs, against the remote node stand-in.
 */
class MountTest {

    @TempDir
    static Path folder;
    static Path home;
    static Path sshd;

    @BeforeAll
    static void startRemoteNode() throws Exception {
        // Opens the temp folder to others so the node's user can reach the node folder inside it.
        Files.setPosixFilePermissions(folder, PosixFilePermissions.fromString("rwxr-xr-x"));
        Path node = folder.resolve("node");
        Files.writeString(Files.createDirectories(node.resolve("conf")).resolve("cassandra.yaml"), "cluster_name: remote\n");
        Files.createDirectories(node.resolve("data/ks1"));
        home = folder.resolve("home");
        sshd = folder.resolve("sshd");
        // The helper lives in RemoteNodeTest and fails this setup if the script exits non-zero.
        RemoteNodeTest.remoteNode("start", sshd.toString(), node.toString());
        // Set in this JVM as well as passed to each child, so code run here reads the same home.
        System.setProperty("agent.home", home.toString());
    }

    @AfterAll
    static void stopRemoteNode() throws Exception {
        unmount();
        RemoteNodeTest.remoteNode("stop", sshd.toString());
    }

    /**
     * A mount counts only when mountpoint -q exits 0 for conf and cassandra.yaml is visible
     * through it.
     */
    private static boolean mounted() throws Exception {
        return new ProcessBuilder("mountpoint", "-q", home.resolve("mnt/127.0.0.2_node/conf").toString()).start().waitFor() == 0
                && Files.exists(home.resolve("mnt/127.0.0.2_node/conf/cassandra.yaml"));
    }

    private static void unmount() throws Exception {
        // Exit codes are ignored, so unmounting a folder that is not mounted does not fail the
        // test.
        for (String mount : new String[]{"conf", "data/data"}) {
            new ProcessBuilder("fusermount3", "-u", home.resolve("mnt/127.0.0.2_node").resolve(mount).toString()).start().waitFor();
        }
    }

    private static void setPassword(String password) throws Exception {
        Path settings = home.resolve("settings/aws-agent-settings.yaml");
        // The password is encrypted under the name node.password. The key path, passphrase and any
        // old password lines are then removed, and the new line goes right after user_name, so
        // --mount can log in only with this password.
        String encrypted = new CryptographicManager().encryptDataToString("node.password", password);
        Files.writeString(settings, Files.readString(settings).replaceAll("    (public_key_path|passphrase|password): .*\n", "")
                .replace("    user_name: 'nodeuser'\n", "    user_name: 'nodeuser'\n    password: '" + encrypted + "'\n"));
    }

    @Test
    void remoteFoldersAreMountedWithKeyOrPasswordAndAWrongPasswordIsReported() throws Exception {
        // Each line answers one prompt of -c; the key file and passphrase come from the sshd
        // folder, so this first mount uses the key.
        AgentProcess configure = AgentProcess.run(home, "1\n127.0.0.2\n2222\nnodeuser\n\nY\n" + sshd.resolve("id_ecdsa")
                + "\nkeypass\n" + folder.resolve("node/conf") + "\n" + folder.resolve("node/data") + "\nN\n\n", "-c");
        assertEquals(0, configure.exitCode, configure.output);
        assertTrue(mounted(), configure.output);

        unmount();
        setPassword("nodepass");
        // Empty stdin: --mount has to work from the saved settings alone.
        AgentProcess mount = AgentProcess.run(home, "", "--mount");
        assertTrue(mounted(), mount.output);
        assertFalse(mount.output.contains("Can`t check mnt folder"), mount.output);

        unmount();
        setPassword("wrong-password");
        AgentProcess wrong = AgentProcess.run(home, "", "--mount");
        assertFalse(mounted());
        // The expected text is matched exactly as the agent prints it, including its backtick.
        assertTrue(wrong.output.contains("Can`t check mnt folder"), wrong.output);
    }
}
