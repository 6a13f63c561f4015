/*
 * Stand-in for the S3 client library (see README, Stand-ins): a bucket is a folder on this machine.
 */
package com.amazonaws.services.s3.transfer;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.internal.UploadImpl;

/**
 * Uploads at once; the returned upload is already complete.
 */
public class TransferManager {
    private final AmazonS3 s3;

    TransferManager(AmazonS3 s3) {
        this.s3 = s3;
    }

    public UploadImpl upload(PutObjectRequest request) {
        s3.putObject(request);
        return new UploadImpl();
    }
}
