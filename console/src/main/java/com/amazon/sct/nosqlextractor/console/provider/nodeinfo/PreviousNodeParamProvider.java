/*
 * For every node after the first, asks whether to reuse the previous node's settings. N clears the
 * container, and any other accepted answer sets the reuse flag.
 */
package com.amazon.sct.nosqlextractor.console.provider.nodeinfo;

import com.amazon.sct.nosqlextractor.console.Console;

public class PreviousNodeParamProvider extends AbstractNodeInfoProvider {

    @Override
    public void readConsole(final Console console) throws Exception {
        // The index never changes inside the loop, so on the first node (index 0) nothing is asked
        // at all. On later nodes the loop repeats until an answer validates.
        while (getContainer().getIndex() != 0) {
            printIntroduction();
            String line = readLine(console);
            if (isExitCommand(line)) {
                exit();
            }
            if (validate(line)) {
                action(line);
                return;
            } else {
                printError(line);
            }
        }
    }

    @Override
    protected boolean validate(final String input) {
        // Accepts an empty answer or a single y or n in either case; "yes" or "no" are rejected.
        return input.isEmpty() || input.matches("(?i:[ny])");
    }

    @Override
    protected void printIntroduction() {
        print("Do you want to use configuration data from previous node? Y/N [Y] : ");

    }

    @Override
    protected String getDefault() {
        return "Y";
    }

    @Override
    protected void printError(final String line) {
        println("Please use [Y] or [N]");
    }

    @Override
    public void action(final String input) throws Exception {
        // Only "N" or "n" clears the container. An empty answer, which validate accepts, falls
        // through to setting the reuse flag.
        if (notNeeded(input)) {
            getContainer().clear();
            return;
        }
        getContainer().setUsePreviousParam(true);
    }

    private boolean notNeeded(final String input) {
        return "N".equalsIgnoreCase(input);
    }
}
