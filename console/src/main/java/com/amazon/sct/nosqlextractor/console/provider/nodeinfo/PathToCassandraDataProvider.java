/*
 * Asks for the Cassandra data directories on the node whose IP is taken from the container. Blank
 * answers are rejected, and an accepted answer is stored as the node data root.
 */
package com.amazon.sct.nosqlextractor.console.provider.nodeinfo;

public class PathToCassandraDataProvider extends AbstractNodeInfoProvider {

    @Override
    protected boolean validate(final String input) {
        // Whitespace-only answers fail because the check runs on the trimmed text.
        return !input.trim().isEmpty();
    }

    @Override
    protected void printIntroduction() {
        print("Enter the path to the Cassandra data directories on the node <%s>: ", getContainer().getIp());
    }

    @Override
    protected void printError(final String line) {
        println("Warning! Empty Cassandra data directory is not allow.");
    }

    @Override
    protected boolean isDefault(String in) {
        return false;
    }

    @Override
    public void action(final String input) {
        // The input is stored untrimmed, exactly as it was typed.
        getContainer().setNodeDataRoot(input);
    }
}
