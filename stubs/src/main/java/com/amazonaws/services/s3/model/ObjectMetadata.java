/*
 * Stand-in for the S3 client library (see README, Stand-ins): a bucket is a folder on this machine.
 */
package com.amazonaws.services.s3.model;

public class ObjectMetadata {
    /**
     * No getter, unlike the SDK.
     */
    private long contentLength;

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }
}
