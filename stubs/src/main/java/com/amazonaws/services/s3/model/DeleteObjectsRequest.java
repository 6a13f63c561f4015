/*
 * Stand-in for the S3 client library (see README, Stand-ins): a bucket is a folder on this machine.
 */
package com.amazonaws.services.s3.model;

import java.util.ArrayList;
import java.util.List;

public class DeleteObjectsRequest {
    private final String bucketName;
    private List<KeyVersion> keys = new ArrayList<>();

    public DeleteObjectsRequest(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public List<KeyVersion> getKeys() {
        return keys;
    }

    public void setKeys(List<KeyVersion> keys) {
        this.keys = new ArrayList<>(keys);
    }

    public static class KeyVersion {
        /**
         * No version id, unlike the SDK KeyVersion.
         */
        private final String key;

        public KeyVersion(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
