/*
 * Chooses a Console implementation from the development.environment system property. When it is
 * "true" (any case, as Boolean.valueOf parses it), input is read from stdin; otherwise the JVM's
 * system console is used. Each call to getConsole builds a new instance.
 */
package com.amazon.sct.nosqlextractor.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class ConsoleProvider {

    private ConsoleProvider() {
    }

    public static Console getConsole() {
        return Boolean.valueOf(System.getProperty("development.environment")) ?
                getBufferConsole()
                : getSystemConsole();
    }

    private static Console getSystemConsole() {
        return new Console() {

            private final java.io.Console console = System.console();

            {
                // System.console() returns null when the JVM has no interactive terminal, for
                // example when input is redirected, so creation fails at once instead of on the
                // first read.
                if(console == null) {
                    throw new RuntimeException("No access the character-based console device!" +
                            "If you are in developer mode, determine the corresponding virtual machine option.");
                }
            }

            @Override
            public String readLine() throws IOException {
                return console.readLine();
            }

            @Override
            public String readPass() throws IOException {
                // readPassword reads without echo and returns null at end of stream, and that null
                // is passed on unchanged.
                char[] password = console.readPassword();
                return password == null ? null : new String(password);
            }

            @Override
            public void close() throws Exception {
            }

        };
    }

    private static Console getBufferConsole() {
        return new Console() {

            private final BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

            @Override
            public void close() throws Exception {
                // Closing this reader also closes System.in for the rest of the process.
                br.close();
            }

            @Override
            public String readLine() throws IOException {
                return br.readLine();
            }

            @Override
            public String readPass() throws IOException {
                // The secret is read as a plain visible line, so the blue marker warns that what
                // the user types will show on screen.
                System.out.print("\033[34m<<visible only in a debug mode>>\033[0m");
                return br.readLine();
            }
        };
    }

}
