package com.amazon.sct.nosqlextractor.processor.origin.ecxeption;

/**
 * Unchecked; a cell value that can't be decoded with its column's data type.
 */
public class DeserializeException extends RuntimeException {
    public DeserializeException(String msg) {
        super(msg);
    }

    /**
     * decode passes a message naming the column, with the original failure as the cause.
     */
    public DeserializeException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
