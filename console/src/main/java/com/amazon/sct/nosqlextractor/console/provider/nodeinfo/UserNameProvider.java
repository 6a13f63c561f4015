/*
 * Asks for the SSH login of the current node and stores any non-empty answer as the user name.
 */
package com.amazon.sct.nosqlextractor.console.provider.nodeinfo;

public class UserNameProvider extends AbstractNodeInfoProvider {

    @Override
    protected boolean validate(final String input) {
        // The check is not trimmed, so unlike the path prompts an answer of only spaces is
        // accepted.
        return !input.isEmpty();
    }

    @Override
    protected boolean isDefault(String in) {
        return false;
    }

    @Override
    protected void printIntroduction() {
        print("Enter SSH login for Cassandra node <%s> : ", getContainer().getIp());
    }

    @Override
    protected void printError(final String line) {
        println("Warning!Do not allow empty username.");
    }

    @Override
    public void action(final String input) {
        getContainer().setUserName(input);
    }
}
