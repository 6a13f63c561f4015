/*
 * Unchecked exception whose message is built with String.format from a template and string
 * arguments.
 */
package com.amazon.sct.nosqlextractor.exceptions;

public class InvalidParameterStateExceptions extends UnsupportedOperationException {
    public InvalidParameterStateExceptions(String msg, String... arg) {
        super(String.format(msg, arg));
    }
}
