/*
 * Stand-in for the S3 client library (see README, Stand-ins): a bucket is a folder on this machine.
 */
package com.amazonaws.auth;

/**
 * Never hands out the credentials, unlike the SDK class.
 */
public class AWSStaticCredentialsProvider implements AWSCredentialsProvider {
    private final BasicAWSCredentials credentials;

    public AWSStaticCredentialsProvider(BasicAWSCredentials credentials) {
        this.credentials = credentials;
    }
}
