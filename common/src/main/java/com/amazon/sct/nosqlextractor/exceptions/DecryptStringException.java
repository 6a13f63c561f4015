package com.amazon.sct.nosqlextractor.exceptions;

/**
 * Unchecked; either wraps a message or a cause.
 */
public class DecryptStringException extends UnsupportedOperationException {
    public DecryptStringException(String nodeToolMSG) {
        super(nodeToolMSG);
    }

    public DecryptStringException(Exception ex) {
        super(ex);
    }
}
