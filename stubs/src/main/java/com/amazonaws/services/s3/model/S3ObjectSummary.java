/*
 * Stand-in for the S3 client library (see README, Stand-ins): a bucket is a folder on this machine.
 */
package com.amazonaws.services.s3.model;

public class S3ObjectSummary {
    private final String bucketName;
    private final String key;

    public S3ObjectSummary(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
