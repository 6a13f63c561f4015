/*
 * Runs shell commands on the local machine and reads local files. executeCommand runs a command
 * through /bin/sh and returns its standard output. localOsInfo and localFullOsInfo build on it:
 * non-empty output from the lsb_release pipeline means Unix, and otherwise the Windows systeminfo
 * query is tried. readFileToStream opens a file, and findInFile filters its lines. executeCommand,
 * readFileToStream and findInFile are static synchronized, so calls to them from different threads
 * run one at a time on the class lock.
 */
package com.amazon.sct.nosqlextractor;

import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.structures.OSInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

public final class LocalUtil {
    private static final String IDENTIFY_UNIX_OS_COMMAND = "lsb_release -irc | grep Distributor | awk '{print $3;}'";
    private static final String IDENTIFY_WINDOWS_OS_COMMAND = "CMD /C systeminfo | findstr /B /C:\"OS Name\"";

    private LocalUtil() {
    }

    /**
     * Output is read only after the process exits, one "\n" after each line including the last. An
     * IOException yields an empty string, which callers treat like no output, while
     * InterruptedException reaches the caller.
     */
    public static synchronized String executeCommand(String command) throws InterruptedException {
        try {
            StringBuilder res = new StringBuilder();
            // A shell runs the command, so its pipes work.
            Process process = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", command});
            process.waitFor();
            // Only standard output forms the result; the command gets no input and its error
            // stream is closed unread.
            process.getOutputStream().close();
            process.getErrorStream().close();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    res.append(line).append("\n");
                }
            }
            return res.toString();
        } catch (IOException e) {
            return "";
        }
    }

    public static OSInfo localOsInfo() {
        try {
            // Blank output, including the empty string from a failed exec, selects WINDOWS. An
            // interrupt is logged and gives null, so callers must handle null.
            if (!executeCommand(IDENTIFY_UNIX_OS_COMMAND)
                    .trim()
                    .replace("\n", "")
                    .equals("")) {
                return OSInfo.UNIX;
            }
            return OSInfo.WINDOWS;
        } catch (InterruptedException e) {
            Logger.AGENT.writeCriticalError(e);
            return null;
        }

    }

    public static String localFullOsInfo() {
        try {
            String resLinuxCommand = executeCommand(IDENTIFY_UNIX_OS_COMMAND)
                    .trim()
                    .replace("\n", "");
            // The distributor name is returned when the Unix query prints one; otherwise the
            // trimmed "OS Name" line from systeminfo is returned, possibly empty.
            if (!resLinuxCommand.equals("")) {
                return resLinuxCommand;
            }
            return executeCommand(IDENTIFY_WINDOWS_OS_COMMAND)
                    .trim()
                    .replace("\n", "");
        } catch (InterruptedException e) {
            Logger.AGENT.writeCriticalError(e);
            return null;
        }

    }

    /**
     * A missing file is logged as a critical error and gives null. Otherwise the caller owns the
     * returned stream and must close it.
     */
    public static synchronized InputStream readFileToStream(String path) {
        File file = new File(path);
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Logger.AGENT.writeCriticalError(e);
            return null;
        }
    }

    /**
     * Keeps lines containing str and drops any line with a '#' anywhere, not just leading
     * comments. Matches are joined by newlines; no match, or no such file, gives an empty string.
     */
    public static synchronized String findInFile(String path, String str) throws IOException {
        InputStream stream = readFileToStream(path);
        if (stream == null) {
            return "";
        }
        // Closing the reader in try-with-resources also closes the stream opened above.
        try (BufferedReader buffer = new BufferedReader(new InputStreamReader(stream))) {
            return buffer.lines()
                    .filter(s -> s.contains(str))
                    .filter(s -> s.indexOf('#') < 0)
                    .collect(Collectors.joining("\n"));
        }
    }
}
