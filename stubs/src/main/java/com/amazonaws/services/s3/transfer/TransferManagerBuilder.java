/*
 * Stand-in for the S3 client library (see README, Stand-ins): a bucket is a folder on this machine.
 */
package com.amazonaws.services.s3.transfer;

import com.amazonaws.services.s3.AmazonS3;

public final class TransferManagerBuilder {
    private AmazonS3 s3;

    private TransferManagerBuilder() {
    }

    public static TransferManagerBuilder standard() {
        return new TransferManagerBuilder();
    }

    public TransferManagerBuilder withS3Client(AmazonS3 s3) {
        this.s3 = s3;
        return this;
    }

    public TransferManager build() {
        // A null client stays null; the SDK builds a default one.
        return new TransferManager(s3);
    }
}
