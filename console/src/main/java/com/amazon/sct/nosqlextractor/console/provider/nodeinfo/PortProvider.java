/*
 * Asks for the SSH port of the current node, offering 22 as the default. The answer must be a
 * decimal number from 1 to 65535, and the parsed value is stored in the container.
 */
package com.amazon.sct.nosqlextractor.console.provider.nodeinfo;

public class PortProvider extends AbstractNodeInfoProvider {

    @Override
    protected boolean validate(final String input) {
        // Digits only, so "-1", "+22", " 22" and the empty string all fail here.
        if (!input.matches("\\d+")) {
            return false;
        }
        Long value;
        try {
            // Long parsing of a very long digit string throws NumberFormatException, which is an
            // IllegalArgumentException, so the answer is rejected instead of crashing.
            value = Long.valueOf(input);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // For example, "0" and "65536" fail, while "22" and "65535" pass.
        return value > 0 && value <= 65535;
    }

    @Override
    protected void printIntroduction() {
        print("Enter SSH port for Cassandra node <%s> [22]: ", getContainer().getIp());
    }

    @Override
    protected String getDefault() {
        return "22";
    }

    @Override
    protected void printError(final String line) {
        println("Warning!" +
                        "The value %s does not match the expected parameter." +
                        "Please make sure that the entered value  matches the pattern:" +
                        "\"number between 1 and 65 535\"",
                line);
    }

    @Override
    public void action(final String input) {
        // The range check guarantees the value fits in an int.
        getContainer().setPort(Integer.parseInt(input.trim()));
    }
}
