package com.amazon.sct.nosqlextractor;

import com.amazon.sct.nosqlextractor.services.cli.CommandLineProcessor;

/**
 * The start of the agent: the command line options run and exit the process.
 */
public final class Application {

    private Application() {
    }

    public static void main(String[] args) {
        CommandLineProcessor.process(args);
    }
}
