/*
 * Asks for the cassandra.yaml location on the node whose IP is taken from the container. Blank
 * answers are rejected, and an accepted answer is stored as the node config path.
 */
package com.amazon.sct.nosqlextractor.console.provider.nodeinfo;

public class PathToCassandraConfigProvider extends AbstractNodeInfoProvider {

    @Override
    protected boolean validate(final String input) {
        // Trimming first means an answer of only spaces, such as "   ", is rejected.
        return !input.trim().isEmpty();
    }

    @Override
    protected void printIntroduction() {
        print("Enter the path to the cassandra.yaml file location on the node <%s>: ", getContainer().getIp());
    }

    @Override
    protected void printError(final String line) {
        println("Warning! Empty Cassandra home directory is not allow.");
    }

    @Override
    protected boolean isDefault(String in) {
        return false;
    }

    @Override
    public void action(final String input) {
        // The raw input is stored, so leading or trailing spaces around an accepted path are kept.
        getContainer().setNodeConfigPath(input);
    }
}
