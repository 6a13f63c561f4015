/*
 * Unchecked exception, a subtype of UnsupportedOperationException, that carries only a message.
 */
package com.amazon.sct.nosqlextractor.exceptions;

public class OsUserExceprion extends UnsupportedOperationException {
    public OsUserExceprion(String msg) {
        super(msg);
    }
}
