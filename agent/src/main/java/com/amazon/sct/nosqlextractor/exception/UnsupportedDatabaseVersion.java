/*
 * Unchecked exception whose message is built with String.format from a pattern and arguments.
 */
package com.amazon.sct.nosqlextractor.exception;

public class UnsupportedDatabaseVersion extends UnsupportedOperationException {

    public UnsupportedDatabaseVersion(String formatMSG, Object... arg) {
        super(String.format(formatMSG, arg));
    }
}
