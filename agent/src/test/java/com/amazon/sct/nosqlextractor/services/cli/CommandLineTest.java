/*
 * Runs the agent as a separate process with AgentProcess.run, which is given the temporary home
 * folder, the text fed to standard input and the arguments, and then checks the exit code and
 * output. Help and argument errors are judged only from exit codes and the option names printed.
 * The crypto and configure tests also read their results back in this JVM. Each first sets the
 * agent.home system property to the same temporary folder, so CryptographicManager and
 * SettingsLoader work from the files the child process wrote.
 */
package com.amazon.sct.nosqlextractor.services.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.sct.nosqlextractor.AgentProcess;
import com.amazon.sct.nosqlextractor.security.CryptographicManager;
import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;
import com.amazon.sct.nosqlextractor.services.configuration.settings.SettingsLoader;
import com.amazon.sct.nosqlextractor.ssl.SelfSignedCertificateManager;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineTest {

    /**
     * JUnit makes a fresh folder for each test method, so settings or keys written by one test
     * never reach another.
     */
    @TempDir
    Path home;

    @Test
    void helpListsOptionsAndBadSyntaxExits21() throws Exception {
        AgentProcess all = AgentProcess.run(home, "", "-h");
        assertEquals(0, all.exitCode);
        for (String option : new String[]{"--help", "--configure", "--mount", "--crypto"}) {
            assertTrue(all.output.contains(option), all.output);
        }
        // A topic after --help narrows the listing to that option alone, so the crypto help names
        // --crypto but not --configure.
        AgentProcess crypto = AgentProcess.run(home, "", "--help", "crypto");
        assertTrue(crypto.output.contains("--crypto") && !crypto.output.contains("--configure"), crypto.output);
        // The expected exit code is 21 for an unknown help topic and also for a bare value placed
        // before the option.
        assertEquals(21, AgentProcess.run(home, "", "--help", "nope").exitCode);
        assertEquals(21, AgentProcess.run(home, "", "value", "-h").exitCode);
    }

    @Test
    void cryptoPrintsTextTheAgentDecrypts() throws Exception {
        String word = encrypted(AgentProcess.run(home, "secretWord1\n", "-cr"));
        String phrase = encrypted(AgentProcess.run(home, "secretPhrase1\n", "--crypto", "PHRASE"));
        // KEY is refused as a crypto type. The test expects exit code 4 and reads no encrypted
        // text back.
        assertEquals(4, AgentProcess.run(home, "x\n", "--crypto", "KEY").exitCode);

        System.setProperty("agent.home", home.toString());
        CryptographicManager manager = new CryptographicManager();
        assertEquals("secretWord1", manager.decryptDataToString("node.password", word));
        assertEquals("secretPhrase1", manager.decryptDataToString("key.passphrase", phrase));
        // Decrypting under a different name gives null rather than the text, so the name used at
        // decryption has to match the one used at encryption.
        assertNull(manager.decryptDataToString("key.passphrase", word));
    }

    private static String encrypted(AgentProcess process) {
        assertEquals(0, process.exitCode, process.output);
        // Takes the first run of non-space characters after the label. If no such line was
        // printed, the assertion fails and shows the whole output.
        Matcher matcher = Pattern.compile("Encrypted string: (\\S+)").matcher(process.output);
        assertTrue(matcher.find(), process.output);
        return matcher.group(1);
    }

    @Test
    void configureWritesSettingsThatLoadBack() throws Exception {
        Path stores = Files.createDirectories(home.resolve("stores"));
        // Real key and trust stores with known passwords let the SSL prompts check a wrong
        // password pair against a right one.
        new SelfSignedCertificateManager().generateNewCertificate(stores.toString(), "key.jks", "keyPass1", "trust.jks", "trustPass1");
        Path out = home.resolve("out");
        // Answers for one node. The empty line after the IP keeps the default port, which the
        // load-back check expects to be 22.
        String node = "1\n127.0.0.1\n\ncassandra\nnodePass1\n/etc/cassandra\n/var/lib/cassandra/data\n";

        AgentProcess plain = AgentProcess.run(home, "0\n" + node + "N\n\n", "-c");
        assertTrue(plain.output.contains("successful completed"), plain.output);
        // Answering N to SSL leaves the settings file with no ssl: section.
        assertFalse(Files.readString(home.resolve("settings/aws-agent-settings.yaml")).contains("ssl:"));

        // Empty IP, bad port, wrong store password pair and a folder that can't be made are asked again.
        String withSsl = "1\n\n127.0.0.1\n70000\n\ncassandra\nnodePass1\n/etc/cassandra\n/var/lib/cassandra/data\n"
                + "Y\n" + stores.resolve("key.jks") + "\nwrong\nwrong\nkeyPass1\nkeyPass1\n"
                + stores.resolve("trust.jks") + "\ntrustPass1\ntrustPass1\n/proc/none\n" + out + "\n";
        AgentProcess ssl = AgentProcess.run(home, withSsl, "-c");
        assertTrue(ssl.output.contains("Incorrect key store password. Try again."), ssl.output);
        assertTrue(ssl.output.contains("successful completed"), ssl.output);

        System.setProperty("agent.home", home.toString());
        // The file now holds the second, SSL configuration, because both runs share the same home.
        AgentSettings loaded = SettingsLoader.loadSettings();
        assertEquals(1, loaded.getTarget_nodes().size());
        NodeInfo loadedNode = loaded.getTarget_nodes().get(0);
        assertEquals("127.0.0.1", loadedNode.getIp());
        // 70000 was refused as a port and the following blank answer fell back to 22.
        assertEquals(22, loadedNode.getPort());
        assertEquals("nodePass1", loadedNode.getPassword());
        // The configuration folder given as an answer comes back as the cassandra.yaml file inside
        // it.
        assertEquals("/etc/cassandra/cassandra.yaml", loadedNode.getLocalConfigPath());
        assertEquals("/var/lib/cassandra/data", loadedNode.getLocalDataRoot());
        assertEquals("keyPass1", loaded.getSsl().getKeyStorePassword());
        assertEquals("trustPass1", loaded.getSsl().getTrustStorePassword());
        // The data root is the folder answered after /proc/none, which could not be created.
        assertEquals(out.toFile(), loaded.getData_root());
    }
}
