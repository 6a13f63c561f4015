/*
 * Asks for the optional passphrase of the SSH private key for the current node. PublicKeyProvider
 * runs it after PathToKeyProvider, and any entered text, including an empty one, is stored in the
 * container.
 */
package com.amazon.sct.nosqlextractor.console.provider.nodeinfo.publickey;

import com.amazon.sct.nosqlextractor.console.Console;
import com.amazon.sct.nosqlextractor.console.provider.nodeinfo.AbstractNodeInfoProvider;

public class PassphraseProvider extends AbstractNodeInfoProvider {


    @Override
    public void readConsole(Console console) throws Exception {
        // One prompt and one readPass read; there is no validate call or retry, so whatever is
        // returned apart from the exit command goes straight to action.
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
    protected void printIntroduction() {
        print("Enter passphrase for SSH private key for Cassandra node <%s> (optional): ", getContainer().getIp());
    }

    /**
     * Empty because input is never rejected.
     */
    @Override
    protected void printError(final String line) {
    }

    @Override
    protected boolean isDefault(String in) {
        return false;
    }

    @Override
    public void action(final String input) throws Exception {
        getContainer().setPassphrase(input);
    }
}
