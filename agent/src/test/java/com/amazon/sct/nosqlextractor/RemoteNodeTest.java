package com.amazon.sct.nosqlextractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;
import com.amazon.sct.nosqlextractor.services.configuration.ssh.SftpFile;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A node that is not this host, reached over SSH: the remote node stand-in of stubs/.
 */
class RemoteNodeTest {

    @TempDir
    static Path folder;
    /**
     * The folder on this host that the server exposes; files written here are what the remote side
     * reads.
     */
    static Path node;
    static NodeInfo remote;

    @BeforeAll
    static void startRemoteNode() throws Exception {
        // The node's user reaches the node folder.
        Files.setPosixFilePermissions(folder, PosixFilePermissions.fromString("rwxr-xr-x"));
        node = Files.createDirectories(folder.resolve("node"));
        Files.writeString(node.resolve("release_version"), "3.11.19");
        Files.writeString(Files.createDirectories(node.resolve("data/ks1")).resolve("table.txt"), "rows");
        remoteNode("start", folder.resolve("sshd").toString(), node.toString());
        // Password login; MountTest writes the same user and password into its settings.
        remote = NodeInfo.getBuilder().setIp("127.0.0.2").setPort(2222).setUserName("nodeuser").setPassword("nodepass").build();
        AgentSettings.getDefault().getTarget_nodes().add(remote);
    }

    @AfterAll
    static void stopRemoteNode() throws Exception {
        remoteNode("stop", folder.resolve("sshd").toString());
    }

    /**
     * Runs ../stubs/remote-node, relative to the working folder, with the given arguments. Its
     * output goes to the test console, and a non-zero exit fails the caller; MountTest uses it
     * too.
     */
    static void remoteNode(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Paths.get("..", "stubs", "remote-node").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    void nodetoolVersionIsCheckedAgainstTheAgentsRange() throws Exception {
        // 3.11.19 passes; 2.2.19 must raise VerifyError whose message names the node IP and the
        // version it read.
        CassandraDatabaseUtils.validateNodesVersion(List.of(remote));
        Files.writeString(node.resolve("release_version"), "2.2.19");
        VerifyError mismatch = assertThrows(VerifyError.class, () -> CassandraDatabaseUtils.validateNodesVersion(List.of(remote)));
        assertTrue(mismatch.getMessage().contains("cassandra node[127.0.0.2] version is [2.2.19]"), mismatch.getMessage());
        // The accepted version is written back so later tests see 3.11.19.
        Files.writeString(node.resolve("release_version"), "3.11.19");
    }

    @Test
    void flushRunsNodetoolOnTheNode() throws Exception {
        // Only keyspace and table name show in the flush, which is expected in the log as "flush
        // ks1.all_types".
        ObjectInfo table = ObjectInfo.getComponentBuilder().setKs("ks1").setCf("all_types")
                .setPathToData(new File("ks1/all_types")).setTableIdProvider(info -> 0).build();
        SSHUtil.executeFlushFor(remote, table);
        assertTrue(Files.readString(node.resolve("nodetool.log")).contains("flush ks1.all_types"));
        // The node's host key, seen for the first time, is noted in the user's known_hosts.
        assertTrue(Files.readString(Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts")).contains("[127.0.0.2]:2222"));
    }

    @Test
    void sftpFileListsAndReadsNodeFiles() throws Exception {
        // Names starting with a dot are dropped before comparing, so table.txt is the only entry
        // expected.
        SftpFile keyspace = new SftpFile(remote, node.resolve("data/ks1").toString());
        assertEquals(List.of("table.txt"), Arrays.stream(keyspace.listFiles()).map(File::getName)
                .filter(name -> !name.startsWith(".")).collect(Collectors.toList()));
        try (InputStream in = new SftpFile(remote, node.resolve("data/ks1/table.txt").toString()).getInputStream()) {
            assertEquals("rows", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A file taken from listFiles is an SftpFile itself and must give the same bytes through
        // read(0) and getInputStream as one built from a path.
        SftpFile listed = (SftpFile) Arrays.stream(keyspace.listFiles()).filter(file -> file.getName().equals("table.txt"))
                .findFirst().orElseThrow();
        assertEquals("rows", new String(listed.read(0), StandardCharsets.UTF_8));
        try (InputStream in = listed.getInputStream()) {
            assertEquals("rows", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
