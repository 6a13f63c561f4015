/*
 * Asks for the node's optional SSH password and stores whatever is entered, with no validation or
 * retry.
 */
package com.amazon.sct.nosqlextractor.console.provider.nodeinfo;

import com.amazon.sct.nosqlextractor.console.Console;

public class UserPasswordProvider extends AbstractNodeInfoProvider {

    @Override
    public void readConsole(Console console) throws Exception {
        // This override replaces the usual loop. It reads once through readPass rather than
        // readLine and never calls validate, so an empty answer is stored as the password.
        printIntroduction();
        String line = console.readPass();
        if (isExitCommand(line)) {
            exit();
        }
        action(line);
    }

    @Override
    protected boolean validate(final String input) {
        return true;
    }

    @Override
    protected boolean isDefault(String in) {
        return false;
    }

    @Override
    protected void printIntroduction() {
        print("Enter SSH password for Cassandra node <%s> (optional): ", getContainer().getIp());
    }

    /**
     * Left empty because this provider never rejects input.
     */
    @Override
    protected void printError(final String line) {
    }

    @Override
    public void action(final String input) {
        getContainer().setPassword(input);
    }
}
