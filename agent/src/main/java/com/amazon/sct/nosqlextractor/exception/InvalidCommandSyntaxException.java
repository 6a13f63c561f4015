/*
 * Checked exception for malformed commands; the varargs constructor builds its message with
 * String.format from the pattern and arguments.
 */
package com.amazon.sct.nosqlextractor.exception;

public class InvalidCommandSyntaxException extends Exception {

    public InvalidCommandSyntaxException(String msg) {
        super(msg);
    }

    public InvalidCommandSyntaxException(String msg, String... arg) {
        super(String.format(msg, arg));
    }
}
