/*
 * Unchecked exception, a subtype of UnsupportedOperationException, that carries only a message.
 */
package com.amazon.sct.nosqlextractor.exceptions;

public class DataRootFolderException extends UnsupportedOperationException {
    public DataRootFolderException(String msg) {
        super(msg);
    }
}
