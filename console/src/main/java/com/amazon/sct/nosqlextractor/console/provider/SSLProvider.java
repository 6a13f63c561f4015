/*
 * Asks whether to enable SSL, using N when the line is empty. On N it removes any SSL settings and
 * prints a warning. On Y it runs four sub-prompts in order (keystore path and password, then
 * truststore path and password) to fill one Container, then builds SSLSettings from it and stores
 * them in the shared settings. The constructor replaces an empty target node list with a new
 * ArrayList.
 */
package com.amazon.sct.nosqlextractor.console.provider;

import com.amazon.sct.nosqlextractor.console.Console;
import com.amazon.sct.nosqlextractor.console.provider.ssl.AbstractSSLProvider;
import com.amazon.sct.nosqlextractor.console.provider.ssl.PathToKeyStore;
import com.amazon.sct.nosqlextractor.console.provider.ssl.PathToTrustStore;
import com.amazon.sct.nosqlextractor.console.provider.ssl.keystore.KeyStorePasswordProvider;
import com.amazon.sct.nosqlextractor.console.provider.ssl.truststore.TrustStorePasswordProvider;
import com.amazon.sct.nosqlextractor.services.configuration.settings.SSLSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SSLProvider extends AbstractSettingsProvider {

    private final List<AbstractSSLProvider> steps = Arrays.asList(
            new PathToKeyStore(),
            new KeyStorePasswordProvider(),
            new PathToTrustStore(),
            new TrustStorePasswordProvider()
    );
    private Console console;

    /**
     * Runs at construction, before any prompt. Only an empty list is replaced; a non-empty node
     * list is kept. getTarget_nodes returning null would throw here.
     */
    public SSLProvider() {
        if (getSettings().getTarget_nodes().isEmpty()) {
            getSettings().setTarget_nodes(new ArrayList<>());
        }
    }

    @Override
    public void readConsole(Console console) throws Exception {
        // Saved before the base loop so action can pass the same console to each step.
        this.console = console;
        super.readConsole(console);
    }

    @Override
    protected boolean validate(String input) {
        // Through readConsole the empty check never matches, because readLine has already turned
        // an empty line into N. The regex accepts a single y or n in either case, so "yes" or "YN"
        // fail.
        return input.isEmpty() || input.matches("(?i:[ny])");
    }

    private boolean notNeeded(String input) {
        // Any accepted answer other than n or N counts as yes, so y and Y both enable SSL.
        return "N".equalsIgnoreCase(input);
    }

    @Override
    protected void printIntroduction() {
        print("Enable SSL communication Y/N [N] : ");
    }

    @Override
    protected String getDefault() {
        return  "N";
    }

    @Override
    protected void printError(String line) {
        println("Please use [Y] or [N]");
    }

    @Override
    public void action(String input) throws Exception {

        if (notNeeded(input)) {
            // Setting null rather than keeping the old value means any earlier SSL configuration
            // is dropped when the user answers N.
            getSettings().setSsl(null);
            println("\u001b[33mYou're selecting a communication method that isn't secure. If you do this,\n " +
                    "sensitive information will be transferred through an unencrypted channel and might be intercepted by attackers.\u001b[0m");
            return;
        }

        // A fresh container is filled by the steps in list order. Its repeatPasswordStep flag is
        // not used when the settings are built.
        final Container container = new Container();

        for (AbstractSSLProvider step : steps) {
            step.to(container).readConsole(console);
        }

        getSettings().setSsl(buildFromContainer(container));
    }

    private SSLSettings buildFromContainer(final Container container) {
        return SSLSettings.getBuilder()
                .setKeyStorePath(container.getPathToKeyStore())
                .setTrustStorePath(container.getPathToTrustKeyStore())
                .setKeyStorePassword(container.getKeyStorePassword())
                .setTrustStorePassword(container.getTrustStorePassword())
                .build();
    }

    /**
     * The constructor is private, so only SSLProvider creates containers, and each step receives
     * one through to(container).
     */
    public static final class Container {

        private String keyStorePassword;
        private String trustStorePassword;
        private String pathToKeyStore;
        private String pathToTrustKeyStore;
        private boolean repeatPasswordStep;

        private Container() {}

        public String getKeyStorePassword() {
            return keyStorePassword;
        }

        public void setKeyStorePassword(String keyStorePassword) {
            this.keyStorePassword = keyStorePassword;
        }

        public String getTrustStorePassword() {
            return trustStorePassword;
        }

        public void setTrustStorePassword(String trustStorePassword) {
            this.trustStorePassword = trustStorePassword;
        }

        public String getPathToKeyStore() {
            return pathToKeyStore;
        }

        public void setPathToKeyStore(String pathToKeyStore) {
            this.pathToKeyStore = pathToKeyStore;
        }

        public String getPathToTrustKeyStore() {
            return pathToTrustKeyStore;
        }

        public void setPathToTrustKeyStore(String pathToTrustKeyStore) {
            this.pathToTrustKeyStore = pathToTrustKeyStore;
        }

        public boolean isRepeatPasswordStep() {
            return repeatPasswordStep;
        }

        public void setRepeatPasswordStep(boolean repeatPasswordStep) {
            this.repeatPasswordStep = repeatPasswordStep;
        }
    }
}
