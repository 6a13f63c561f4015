/*
 * For non-local nodes, asks whether the SSH connection uses a private key. On any answer other
 * than N, it sets the key flag in the container and then runs the key-path and passphrase prompts
 * against that same container.
 */
package com.amazon.sct.nosqlextractor.console.provider.nodeinfo.publickey;

import com.amazon.sct.nosqlextractor.IpUtil;
import com.amazon.sct.nosqlextractor.console.Console;
import com.amazon.sct.nosqlextractor.console.provider.nodeinfo.AbstractNodeInfoProvider;

import java.util.Arrays;
import java.util.List;

public class PublicKeyProvider extends AbstractNodeInfoProvider {
    /**
     * Run in list order: the key path first, then its passphrase.
     */
    private final List<AbstractNodeInfoProvider> steps = Arrays.asList(
            new PathToKeyProvider(),
            new PassphraseProvider()
    );

    /**
     * action receives only the answer text, so the console is kept here for the sub-steps. It is
     * assigned before the inherited readConsole is called.
     */
    private Console console;

    @Override
    public void readConsole(final Console console) throws Exception {
        // For a local node the question is skipped and the use-key flag is left untouched.
        if (IpUtil.isLocalHost(getContainer().getIp())) {
            //skip for local node
            return;
        }
        this.console = console;
        super.readConsole(console);
    }

    @Override
    protected boolean validate(final String input) {
        return input.isEmpty() || input.matches("(?i:[ny])");
    }

    @Override
    protected void printIntroduction() {
        print("Is the connection to the node using a SSH private key? Y/N [N] : ");
    }

    @Override
    protected void printError(final String line) {
        println("Please use [Y] or [N]");
    }

    @Override
    protected String getDefault() {
        return "N";
    }

    @Override
    public void action(final String input) throws Exception {
        // Only an answer of "N" or "n" stops here. Any other accepted input, including an empty
        // string, goes on to the key steps.
        if (notNeeded(input)) {
            return;
        }

        getContainer().setUseKeyFile(true);
        for (var step : steps) {
            // Each step is first bound to this provider's container, so its answers land in the
            // same node record.
            step.to(getContainer())
                    .readConsole(console);
        }
    }

    private boolean notNeeded(final String input) {
        return "N".equalsIgnoreCase(input);
    }
}
