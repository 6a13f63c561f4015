/*
 * Stand-in for the S3 client library (see README, Stand-ins): a bucket is a folder on this machine.
 */
package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentialsProvider;

public final class AmazonS3ClientBuilder {
    private String region;

    private AmazonS3ClientBuilder() {
    }

    public static AmazonS3ClientBuilder standard() {
        return new AmazonS3ClientBuilder();
    }

    public AmazonS3ClientBuilder withRegion(String region) {
        this.region = region;
        return this;
    }

    /**
     * The provider is ignored, unlike the SDK builder.
     */
    public AmazonS3ClientBuilder withCredentials(AWSCredentialsProvider credentials) {
        return this;
    }

    public AmazonS3 build() {
        return new AmazonS3(region);
    }
}
