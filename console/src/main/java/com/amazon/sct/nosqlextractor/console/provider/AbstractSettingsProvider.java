/*
 * Drives one interactive console prompt. It prints an introduction, reads a line, replaces an
 * empty line with a default, and repeats until the subclass's validate accepts the line, which is
 * then passed to action. Subclasses supply the prompt text, validation, error message and action.
 * They may also override the default value, the exit check and exit itself, and they write their
 * results into the shared AgentSettings instance.
 */
package com.amazon.sct.nosqlextractor.console.provider;

import com.amazon.sct.nosqlextractor.console.Console;
import com.amazon.sct.nosqlextractor.console.exceptions.ExitExceptions;
import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;

import java.io.IOException;

public abstract class AbstractSettingsProvider {

    /**
     * Loops with no retry limit and ends only when validate succeeds or an exception escapes, such
     * as ExitExceptions from exit or a failure thrown by action.
     */
    public void readConsole(final Console reader) throws Exception {
        String line;
        while (true) {
            printIntroduction();
            line = readLine(reader);

            if (isExitCommand(line)) {
                exit();
            }

            if (validate(line)) {
                action(line);
                break;
            }
            printError(line);
        }

    }

    protected void exit() {
        throw new ExitExceptions();
    }

    protected abstract boolean validate(final String input);

    protected abstract void printIntroduction();

    protected abstract void printError(final String line);

    public abstract void action(final String input) throws Exception;

    protected String readLine(final Console reader) throws IOException {
        final String line = reader.readLine();

        if (isDefault(line)) {
            return getDefault();
        }
        return line;
    }

    /**
     * A subclass that does not override this makes any empty line throw from readLine, because
     * isDefault treats an empty string as a request for the default.
     */
    protected String getDefault() {
        throw new UnsupportedOperationException("Default value must be determined!");
    }

    protected boolean isDefault(final String in) {
        return in.isEmpty();
    }

    /**
     * Returns false here, so the exit branch in readConsole is reached only in subclasses that
     * override this check.
     */
    protected boolean isExitCommand(final String input) {
        return false;
    }

    protected AgentSettings getSettings() {
        return AgentSettings.getInstance();
    }

    protected void print(String str) {
        System.out.print(str);
    }

    protected void print(String str, Object... args) {
        System.out.printf(str, args);
    }

    protected void println(String str) {
        System.out.println(str);
    }

    protected void println(String str, Object... args) {
        System.out.printf(str + "%n", args);
    }

}
