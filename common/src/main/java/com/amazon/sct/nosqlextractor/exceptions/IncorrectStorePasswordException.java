/*
 * IllegalArgumentException subtype carrying a message, so handlers for IllegalArgumentException
 * also catch it.
 */
package com.amazon.sct.nosqlextractor.exceptions;

public class IncorrectStorePasswordException extends IllegalArgumentException {
    public IncorrectStorePasswordException(String msg) {
        super(msg);
    }
}
