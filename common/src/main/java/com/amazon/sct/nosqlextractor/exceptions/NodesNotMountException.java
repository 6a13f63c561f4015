/*
 * Unchecked exception, a subtype of UnsupportedOperationException, that carries only a message.
 */
package com.amazon.sct.nosqlextractor.exceptions;

public class NodesNotMountException extends UnsupportedOperationException {
    public NodesNotMountException(String msg) {
        super(msg);
    }
}
