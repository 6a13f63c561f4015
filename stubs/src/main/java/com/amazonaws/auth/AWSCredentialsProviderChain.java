/*
 * Stand-in for the S3 client library (see README, Stand-ins): a bucket is a folder on this machine.
 */
package com.amazonaws.auth;

/**
 * Providers are stored but never asked, unlike the SDK chain.
 */
public class AWSCredentialsProviderChain implements AWSCredentialsProvider {
    private final AWSCredentialsProvider[] providers;

    public AWSCredentialsProviderChain(AWSCredentialsProvider... providers) {
        this.providers = providers;
    }
}
