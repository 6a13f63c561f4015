/*
 * Unchecked exception built from either a plain message or a wrapped exception, which becomes its
 * cause.
 */
package com.amazon.sct.nosqlextractor.exceptions;

public class DecryptStringException extends UnsupportedOperationException {
    public DecryptStringException(String msg) {
        super(msg);
    }

    public DecryptStringException(Exception ex) {
        super(ex);
    }
}
