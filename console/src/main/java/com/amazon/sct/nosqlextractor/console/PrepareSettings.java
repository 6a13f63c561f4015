/*
 * Runs the interactive setup for aws-agent-settings.yaml in the settings storage directory. One
 * console is shared by three providers (nodes, SSL and data storage path), which read their
 * answers in list order. AgentSettings is flushed only after every step has finished.
 */
package com.amazon.sct.nosqlextractor.console;

import com.amazon.sct.nosqlextractor.console.exceptions.ExitExceptions;
import com.amazon.sct.nosqlextractor.console.provider.AbstractSettingsProvider;
import com.amazon.sct.nosqlextractor.console.provider.DataStoragePathProvider;
import com.amazon.sct.nosqlextractor.console.provider.NodesInfoProvider;
import com.amazon.sct.nosqlextractor.console.provider.SSLProvider;
import com.amazon.sct.nosqlextractor.environment.ServiceEnvironment;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public final class PrepareSettings {

    private final AgentSettings settings = AgentSettings.getDefault();

    private static final PrepareSettings INSTANCE = new PrepareSettings();

    private static final List<AbstractSettingsProvider> SETTINGS_STEPS = Arrays.asList(
            new NodesInfoProvider(),
            new SSLProvider(),
            new DataStoragePathProvider()
    );

    private PrepareSettings() {
    }

    public static PrepareSettings getInstance() {
        return INSTANCE;
    }

    /**
     * synchronized on the single instance, so concurrent callers run the whole prompt sequence one
     * after another.
     */
    public synchronized void run() throws Exception {
        File target = new File(Paths.get(
                ServiceEnvironment.getSettingsStorageDir(),
                "aws-agent-settings.yaml"
        ).toString());

        System.out.println("\033[36m"
                + "===== Configure " + target + " ====="
                + "\033[0m");

        // The existing file is not read here; the warning only tells the user its contents will
        // change.
        if(target.exists()) {
            System.out.println("\033[33m"
                    + "===== Attention! The configuration file was found on project dir. It will be completely changed. ====="
                    + "\033[0m");
        }

        // try-with-resources closes the console after the steps; for the stdin-based console that
        // also closes System.in.
        try(Console console = ConsoleProvider.getConsole()) {
            for(AbstractSettingsProvider step : SETTINGS_STEPS) {
                step.readConsole(console);
            }
            AgentSettings.getInstance().flush();
            System.out.println("\033[36m" + "=== Configuration aws-agent-settings.yaml successful completed === " + "\033[0m");

            System.out.println("\033[36m" + "If you want to add new nodes or change it parameters, " +
                    "you should edit the configuration file " + ServiceEnvironment.getSettingsStorageDir() + "/aws-agent-settings.yaml" + "\033[0m");
        } catch(ExitExceptions exit) {
            System.out.println("\033[36m" + "======= Configuration process was interrupted ========== " + "\033[0m");
        } catch(Exception e) {
            Logger.CONFIGURATOR.writeCriticalError(e);
        }

    }

    private boolean needKeyForSsh() {
        for(NodeInfo nodeInfo : AgentSettings.getInstance().getTarget_nodes()) {
            if(nodeInfo.getPublicKeyPath() != null && !"".equals(nodeInfo.getPublicKeyPath())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return settings.toString();
    }

}
