/*
 * Console step that reads, checks and stores the IP address of the node being configured.
 */
package com.amazon.sct.nosqlextractor.console.provider.nodeinfo;

/**
 * Prompts for the IPv4 address of the node; an address entered before is refused.
 */
public class IpProvider extends AbstractNodeInfoProvider {

    @Override
    protected boolean validate(final String input) {
        return input.matches("^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)$")
                && !getContainer().isContainsIp(input);
    }

    @Override
    protected boolean isDefault(String in) {
        return false;
    }

    @Override
    protected void printIntroduction() {
        print("Enter the IP address of Cassandra node #%d: ", getContainer().getIndex() + 1);
    }

    @Override
    protected void printError(final String line) {
        // The duplicate check comes first, so a repeated valid address gets the duplicate warning.
        if (getContainer().isContainsIp(line)) {
            println("Warning! The node <%s> is already configured.", line);
        } else {
            println("Warning! The value %s is not an IPv4 address like 10.0.0.5.", line);
        }
    }

    @Override
    public void action(final String input) {
        getContainer().setIp(input);
    }
}
