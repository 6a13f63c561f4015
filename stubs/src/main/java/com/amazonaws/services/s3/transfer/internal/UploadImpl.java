/*
 * Stand-in for the S3 client library (see README, Stand-ins): a bucket is a folder on this machine.
 */
package com.amazonaws.services.s3.transfer.internal;

public class UploadImpl {

    /**
     * Returns at once with no result, unlike the SDK.
     */
    public void waitForUploadResult() throws InterruptedException {
    }
}
