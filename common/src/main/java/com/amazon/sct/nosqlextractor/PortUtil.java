/*
 * Tells whether a string is a port number from 1 to 65535.
 */
package com.amazon.sct.nosqlextractor;

public final class PortUtil {

    private PortUtil() {
    }

    public static synchronized boolean isValidPort(String port) {
        Long value;
        if (!port.matches("\\d+")) {
            return false;
        }
        try {
            // Digit-only text that is too long for a Long, such as twenty nines, throws here and
            // returns false.
            value = Long.valueOf(port);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return value > 0 && value <= 65535;
    }
}
