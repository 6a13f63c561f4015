/*
 * Unchecked exception whose message is formatted with String.format from a template and string
 * arguments.
 */
package com.amazon.sct.nosqlextractor.exceptions;

public class SettingsFileException extends UnsupportedOperationException {
    public SettingsFileException(String msg, String... arg) {
        super(String.format(msg, arg));
    }
}
