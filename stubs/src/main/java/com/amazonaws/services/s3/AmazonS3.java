/*
 * Stand-in for the S3 client library (see README, Stand-ins): a bucket is a folder on this machine.
 */
package com.amazonaws.services.s3;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The buckets are folders under the folder that the system property "s3.stand-in.root" names
 * (default: the folder s3-stand-in in the temporary folder). An object is a file whose path in
 * its bucket folder is the object's key; a key that ends with "/" is a folder.
 */
public class AmazonS3 {
    private final String region;

    AmazonS3(String region) {
        this.region = region;
    }

    private Path getBucket(String bucketName) {
        Path root = Paths.get(System.getProperty("s3.stand-in.root",
                Paths.get(System.getProperty("java.io.tmpdir"), "s3-stand-in").toString()));
        Path bucket = root.resolve(bucketName);
        if (!Files.isDirectory(bucket)) {
            throw new SdkClientException("The specified bucket does not exist: " + bucketName);
        }
        return bucket;
    }

    public String getBucketLocation(String bucketName) {
        getBucket(bucketName);
        // The client's region, or "US" if none was set, is returned for any bucket; the SDK gives
        // the bucket's own region.
        return region == null ? "US" : region;
    }

    public void putObject(String bucketName, String key, String content) {
        putObject(new PutObjectRequest(bucketName, key,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), null));
    }

    public void putObject(PutObjectRequest request) {
        Path target = getBucket(request.getBucketName()).resolve(request.getKey());
        try (InputStream in = request.getInputStream()) {
            if (request.getKey().endsWith("/")) {
                Files.createDirectories(target);
            } else {
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new SdkClientException("Can't write " + request.getKey(), e);
        }
    }

    /**
     * The objects whose keys start with the prefix, in key order; an empty folder is listed as
     * its key.
     */
    public List<S3ObjectSummary> listObjects(String bucketName, String prefix) {
        // All matches come back in one list; the SDK returns an ObjectListing of at most 1000 keys
        // per page.
        Path bucket = getBucket(bucketName);
        try (Stream<Path> paths = Files.walk(bucket)) {
            return paths.filter(path -> !path.equals(bucket))
                    .filter(path -> Files.isRegularFile(path) || isEmptyFolder(path))
                    .map(path -> bucket.relativize(path).toString().replace('\\', '/')
                            + (Files.isDirectory(path) ? "/" : ""))
                    .filter(key -> key.startsWith(prefix))
                    .sorted()
                    .map(key -> new S3ObjectSummary(bucketName, key))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new SdkClientException("Can't list " + bucketName, e);
        }
    }

    private static boolean isEmptyFolder(Path path) {
        try (Stream<Path> entries = Files.list(path)) {
            return Files.isDirectory(path) && entries.findAny().isEmpty();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes the objects, and the folders that they leave empty.
     */
    public void deleteObjects(DeleteObjectsRequest request) {
        Path bucket = getBucket(request.getBucketName());
        for (DeleteObjectsRequest.KeyVersion key : request.getKeys()) {
            try {
                Path path = bucket.resolve(key.getKey());
                Files.deleteIfExists(path);
                for (Path parent = path.getParent(); !parent.equals(bucket) && isEmptyFolder(parent); parent = parent.getParent()) {
                    Files.delete(parent);
                }
            } catch (IOException e) {
                throw new SdkClientException("Can't delete " + key.getKey(), e);
            }
        }
    }
}
