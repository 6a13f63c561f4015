/*
 * Stand-in for the S3 client library (see README, Stand-ins): a bucket is a folder on this machine.
 */
package com.amazonaws.services.s3.iterable;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.Iterator;

public final class S3Objects implements Iterable<S3ObjectSummary> {
    private final AmazonS3 s3;
    private final String bucketName;
    private final String prefix;

    private S3Objects(AmazonS3 s3, String bucketName, String prefix) {
        this.s3 = s3;
        this.bucketName = bucketName;
        this.prefix = prefix;
    }

    public static S3Objects withPrefix(AmazonS3 s3, String bucketName, String prefix) {
        return new S3Objects(s3, bucketName, prefix);
    }

    @Override
    public Iterator<S3ObjectSummary> iterator() {
        // Lists every match at once instead of page by page.
        return s3.listObjects(bucketName, prefix).iterator();
    }
}
