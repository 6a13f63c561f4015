package com.amazon.sct.nosqlextractor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.amazon.sct.nosqlextractor.core.ExtractionAgent;
import com.amazon.sct.nosqlextractor.services.configuration.settings.S3BucketSettings;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A node folder made by the node data generator, an agent home configured for it with --configure
 * and a bucket of the S3 stand-in, all under one folder; the agent is started in this process.
 */
public final class GeneratedNode {
    public final Path home;
    public final Path node;
    public final Path bucket;
    /**
     * No region is set, so the client falls back to the SDK's default region lookup.
     */
    public final S3BucketSettings s3 = new S3BucketSettings();

    private GeneratedNode(Path home) {
        this.home = home;
        this.node = home.resolve("node");
        this.bucket = home.resolve("s3").resolve("bucket-1");
        s3.setBucketName("bucket-1");
        s3.setAccessKey("access-1");
        s3.setSecretKey("secret-1");
        // Set only in this JVM; processes started through AgentProcess get agent.home but not this
        // property.
        System.setProperty("s3.stand-in.root", bucket.getParent().toString());
    }

    /**
     * The folders of an agent home that configure() made.
     */
    public static GeneratedNode configured(Path home) {
        return new GeneratedNode(home);
    }

    public static GeneratedNode configure(Path home) throws Exception {
        GeneratedNode generated = new GeneratedNode(home);
        generated.generate();
        // Each line answers one prompt of the -c run, in order, and an empty line gives an empty
        // answer. The paths point at the generated node's conf and data folders and at an out
        // folder under home.
        AgentProcess configure = AgentProcess.run(home, "1\n127.0.0.1\n\ncassandra\n\n" + generated.node.resolve("conf")
                + "\n" + generated.node.resolve("data") + "\nN\n" + home.resolve("out") + "\n", "-c");
        assertEquals(0, configure.exitCode, configure.output);
        // The bucket folder is created after configure succeeds.
        Files.createDirectories(generated.bucket);
        return generated;
    }

    /**
     * Runs the generator on the node folder: the first time the schema and rows, then changes.
     */
    public void generate() throws Exception {
        // The generator runs in its own JVM with empty stdin and the node folder as its only
        // argument.
        AgentProcess generator = AgentProcess.runClass(home, NodeDataGenerator.class.getName(), "", node.toString());
        assertEquals(0, generator.exitCode, generator.output);
    }

    public ExtractionAgent startAgent() {
        // The agent runs in this JVM, so its home is given as a system property and not on a
        // command line.
        System.setProperty("agent.home", home.toString());
        return Application.startAgent();
    }

    public List<String> keys(String prefix) {
        List<String> keys = new ArrayList<>();
        // S3Objects pages through every key under the prefix, not just the first page.
        for (S3ObjectSummary summary : S3Objects.withPrefix(AmazonS3ClientBuilder.standard().build(), "bucket-1", prefix)) {
            keys.add(summary.getKey());
        }
        return keys;
    }

    /**
     * Waits until the bucket holds a key of the task that ends with the suffix.
     */
    public void waitForKey(String taskID, String suffix) throws InterruptedException {
        // 240 tries at 500 ms each give about two minutes. A timeout returns quietly, so callers
        // check the bucket afterwards.
        for (int i = 0; i < 240 && keys(taskID).stream().noneMatch(key -> key.endsWith(suffix)); i++) {
            TimeUnit.MILLISECONDS.sleep(500);
        }
    }

    /**
     * Waits until the bucket's CSV files under the prefix hold the number of lines, and gives them.
     */
    public List<String> waitForLines(String prefix, int count) throws Exception {
        // This may return fewer lines than count after the same two-minute limit.
        for (int i = 0; i < 240 && lines(prefix).size() < count; i++) {
            TimeUnit.MILLISECONDS.sleep(500);
        }
        return lines(prefix);
    }

    /**
     * The lines of the bucket's CSV files under the prefix, sorted.
     */
    public List<String> lines(String prefix) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String key : keys(prefix)) {
            if (key.endsWith(".csv")) {
                // Keys are read as files under the bucket folder instead of through S3.
                lines.addAll(Files.readAllLines(bucket.resolve(key)));
            }
        }
        // Sorted so assertions do not depend on file or key order.
        try (Stream<String> sorted = lines.stream().sorted()) {
            return sorted.collect(Collectors.toList());
        }
    }
}
