/*
 * Stand-in for the S3 client library (see README, Stand-ins): a bucket is a folder on this machine.
 */
package com.amazonaws.auth;

/**
 * Gives the credentials of a client; the folder store asks for none.
 */
public interface AWSCredentialsProvider {
}
