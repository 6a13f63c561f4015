/*
 * Stand-in for the S3 client library (see README, Stand-ins): a bucket is a folder on this machine.
 */
package com.amazonaws;

/**
 * A request that could not be served, such as one for a bucket that does not exist.
 */
public class SdkClientException extends RuntimeException {
    public SdkClientException(String message) {
        super(message);
    }

    public SdkClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
