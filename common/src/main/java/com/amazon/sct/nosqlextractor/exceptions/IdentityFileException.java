/*
 * Unchecked exception whose message is the template formatted with String.format and the string
 * arguments.
 */
package com.amazon.sct.nosqlextractor.exceptions;

public class IdentityFileException extends UnsupportedOperationException {
    public IdentityFileException(String msg, String... arg) {
        super(String.format(msg, arg));
    }
}
