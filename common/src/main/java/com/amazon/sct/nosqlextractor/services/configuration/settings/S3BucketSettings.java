/*
 * Holds the S3 region, bucket name and access credentials, and renders them as a commented YAML
 * "s3:" block whose credential lines appear only on request; toString always uses the form without
 * them.
 */
package com.amazon.sct.nosqlextractor.services.configuration.settings;

public class S3BucketSettings {

    private String region;

    private String bucketName;

    private String accessKey;

    private String secretKey;

    /**
     * Leaves every field null until the setters run, so an unset value prints as "null".
     */
    public S3BucketSettings() {
    }

    @Override
    public String toString() {
        return getS3SettingsRepresentation(false);
    }

    /**
     * Region and bucket are always written. When printPassword is false, the access and secret key
     * lines are replaced by a single space, so that output never contains the keys. Line breaks
     * here are literal \n rather than the platform separator.
     */
    public String getS3SettingsRepresentation(boolean printPassword) {
        StringBuilder containerBuilder = new StringBuilder();
        containerBuilder.append(String.format(
                "#AWS S3 bucket access settings\n" +
                        "s3:\n" +
                        "    #Valid endpoint names for this region.\n" +
                        "    #By default S3 does not require region selection.\n" +
                        "        region: %s\n\n" +
                        "    #The parameter bucketFolder contains the location where the .csv\n" +
                        "    #files are stored before being uploaded to the S3 bucket.\n" +
                        "        bucketName: %s\n\n",
                getRegion(),
                getBucketName()));
        if (printPassword) {
            containerBuilder.append(String.format(
                    "    #AWS Access key\n" +
                            "        accessKey: %s\n\n" +
                            "    # AWS Secret key\n" +
                            "        secretKey: %s\n",
                    getAccessKey(),
                    getSecretKey()
            ));
        }else {
            containerBuilder.append(" ");
        }

        return containerBuilder.toString();
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }


}
