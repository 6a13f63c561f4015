/*
 * Starts a child JVM with the same java binary and class path as the tests. It writes all of stdin
 * up front, then collects the child's merged stdout and stderr as UTF-8 text and hands back the
 * exit code with that text. The home folder and the development flag reach the child as system
 * properties.
 */
package com.amazon.sct.nosqlextractor;

import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the program's start class, or another class, in a new JVM with the given home folder,
 * answers typed on stdin.
 */
public final class AgentProcess {
    /**
     * The child's exit value, 0 when main returned normally or called exit(0).
     */
    public final int exitCode;
    public final String output;

    private AgentProcess(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public static AgentProcess run(Path home, String stdin, String... args) throws Exception {
        return runClass(home, Application.class.getName(), stdin, args);
    }

    /**
     * Runs the main method of the class, from the class path of the tests.
     */
    public static AgentProcess runClass(Path home, String className, String stdin, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // Only this JVM's --add-* options are copied, so the module access the tests rely on also
        // holds in the child, while other JVM options are left out.
        for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (option.startsWith("--add-")) {
                command.add(option);
            }
        }
        command.add("-Dagent.home=" + home);
        command.add("-Ddevelopment.environment=true");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(className);
        command.addAll(List.of(args));
        // With stderr merged, error messages keep their order relative to normal output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing the stream after writing gives the child end-of-input, so reads past the given
        // answers find no more input.
        try (OutputStream in = process.getOutputStream()) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        // This blocks until the child closes its output, normally at exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
        }
        return new AgentProcess(process.exitValue(), output);
    }
}
