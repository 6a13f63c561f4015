package com.amazon.sct.nosqlextractor;

import com.amazon.sct.nosqlextractor.core.ExtractionAgent;
import com.amazon.sct.nosqlextractor.services.cli.CommandLineProcessor;
import com.amazon.sct.nosqlextractor.services.configuration.ConfigurationFactory;

/**
 * The start of the agent: the command line options run and exit the process; with no option the
 * agent starts and stays up.
 */
public final class Application {

    private Application() {
    }

    public static void main(String[] args) throws InterruptedException {
        CommandLineProcessor.process(args);
        startAgent();
        // A thread joining itself waits until it ends, which never happens, so main blocks here
        // for good and the process stays up.
        Thread.currentThread().join();
    }

    /**
     * Loads the settings, starts the logger and sets the properties of the data reader, then
     * recovers the tasks that an earlier run of this agent saved.
     */
    public static ExtractionAgent startAgent() {
        // Must run before getAgent(), because the agent's constructor reads the current project
        // settings.
        ConfigurationFactory.ConfigurationStorage.INDEPENDENT.getConfiguration();
        ExtractionAgent agent = ExtractionAgent.getAgent();
        // needRecovery also re-registers the agent with RECOVERING, so recovery runs only after
        // that registration has succeeded.
        if (agent.needRecovery()) {
            agent.recoveryTasks();
        }
        return agent;
    }
}
