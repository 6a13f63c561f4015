/*
 * Uploads a batch of local files, set with forThe(), to S3 through a shared TransferManager,
 * starting every upload before waiting on any. Files whose parent folder is named data_storage go
 * as JSON: they are read line by line, each line is decrypted, and they are stored under the task
 * prefix with the agent ID added to the name. Other files are read whole, decrypted, stored under
 * a key built from their folder layout, and counted in the upload statistics. With the TRANSIENT
 * local storage strategy, each local file is deleted once its upload finishes.
 */
package com.amazon.sct.nosqlextractor.s3carrier;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.security.CryptographicManager;
import com.amazon.sct.nosqlextractor.structures.LocalStorageStrategy;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.internal.UploadImpl;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class TransferProcessor implements Runnable, Closeable {

    private final String taskIDPrefix;
    private final TransferManager tm;
    private final String bucketName;
    private final Logger logger;
    private final Context context;
    private final CryptographicManager cryptoManager;
    /**
     * Replaced by each forThe() call, so a carrier serves one batch at a time.
     */
    private List<File> candidates;

    TransferProcessor(TransferManager tm, String bucketName, String taskIDPrefix, Logger logger,
                      Context context) {
        this.tm = tm;
        this.bucketName = bucketName;
        this.taskIDPrefix = taskIDPrefix;
        this.logger = logger;
        this.context = context;
        this.cryptoManager = new CryptographicManager();
    }


    TransferProcessor forThe(List<File> candidates) {
        this.candidates = candidates;
        return this;
    }

    @Override
    public void run() {
        List<UploadContainer> uploads = new LinkedList<>();

        // All uploads are started before any wait, so the files of a batch upload side by side.
        for (File candidate : this.candidates) {
            if (candidate.getParentFile().getName().equals("data_storage")) {
                uploads.add(sendJson(candidate));
            } else {
                uploads.add(sendCsv(candidate));
            }
        }

        try {
            for (UploadContainer uploadContainer : uploads) {
                // Null means that reading, decrypting or starting the upload failed and was
                // logged; that file is skipped and stays on disk.
                if (uploadContainer == null) {
                    continue;
                }
                uploadContainer.getUpload().waitForUploadResult();
                // A file is deleted only after its upload result has come back, and only for the
                // TRANSIENT strategy.
                if (this.context.getTaskDescriptor().getLocalStorageStrategy() == LocalStorageStrategy.TRANSIENT) {
                    uploadContainer.getLocalFile().delete();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt stops the waiting, and later files in the list are not deleted.
            logger.S3CARRIER.writeCriticalError(e);
        }

        this.close();
    }

    private UploadContainer sendCsv(File candidate) {
        // Any backslash in the key becomes a forward slash, the separator the keys here use.
        String key = getKey(candidate).replaceAll("\\\\", "/");
        ObjectMetadata metadata = new ObjectMetadata();
        try {
            byte[] data = this.getDecryptedFileBody(candidate);

            // The length comes from the bytes already in memory, so the upload has a known size.
            metadata.setContentLength(data.length);
            PutObjectRequest request = new PutObjectRequest(
                    bucketName, taskIDPrefix + "/" + key, new ByteArrayInputStream(data),
                    metadata
            );

            UploadContainer uploadContainer = new UploadContainer(
                    (UploadImpl) tm.upload(request), candidate
            );

            File parent = candidate.getParentFile();
            String parentName = parent.getName();

            // Steps up past a cdc or external_record folder so the lookups below match full-load
            // files: for A/B/C/cdc/f.csv and for A/B/C/f.csv alike, cf is C, ks is B and ip is A.
            if (parentName.equals("cdc") || parentName.equals("external_record")) {
                candidate = parent;
            }

            File cf = candidate.getParentFile();
            File ks = cf.getParentFile();
            File ip = ks.getParentFile();
            // Counts the decrypted byte length once the upload has been started, not when it
            // completes.
            context.getStatistic().getTableSlave(ks.getName(), cf.getName())
                    .addToUploadedFilesS3(data.length, ip.getName());

            return uploadContainer;
        } catch (Exception e) {
            logger.S3CARRIER.writeCriticalError(e);
        }

        return null;
    }

    private UploadContainer sendJson(File candidate) {
        // For agent ID 7, state.json becomes state-7.json; the key has no folder part beyond the
        // task prefix.
        String key = candidate.getName().replace(
                ".json", "-" + context.getSettings().getAgent_id() + ".json"
        );
        ObjectMetadata metadata = new ObjectMetadata();
        try {
            // getBytes() uses the platform default charset.
            byte[] data = getDecryptedFileBodyString(candidate).getBytes();

            metadata.setContentLength(data.length);
            PutObjectRequest request = new PutObjectRequest(
                    bucketName, taskIDPrefix + "/" + key, new ByteArrayInputStream(data),
                    metadata
            );

            return new UploadContainer(
                    (UploadImpl) tm.upload(request), candidate
            );
        } catch (Exception e) {
            logger.S3CARRIER.writeCriticalError(e);
        }

        return null;
    }

    private byte[] getDecryptedFileBody(File candidate) throws Exception {
        byte[] crypto = new byte[(int) candidate.length()];
        try (FileInputStream stream = new FileInputStream(candidate)) {
            stream.read(crypto);
        } catch (IOException e) {
            logger.S3CARRIER.writeCriticalError(e);
            throw e;
        }

        // With encryption off, the stored bytes are uploaded unchanged.
        if (context.getSettings().isShould_not_encrypt()) return crypto;

        // Decrypts with the same key name, data.master, that the local writer encrypts with.
        return cryptoManager.decryptDataToByteArray("data.master", crypto);
    }

    /**
     * A file that can't be read, or a line that fails to decrypt, fails the whole file, so nothing
     * of it is uploaded.
     */
    private String getDecryptedFileBodyString(File candidate) throws Exception {
        StringBuilder res = new StringBuilder();
        try {
            for (String crypto : Files.readAllLines(candidate.toPath())) {
                if (context.getSettings().isShould_not_encrypt()) {
                    res.append(crypto).append("\n");
                } else {
                    res.append(cryptoManager.decryptDataToString("data.master", crypto)).append("\n");
                }
            }
        } catch (Exception e) {
            logger.S3CARRIER.writeCriticalError(e);
            throw e;
        }

        return res.toString();
    }

    /**
     * Chooses the key layout from the parent folder's name: cdc, external_record, or any other
     * name for full-load files.
     */
    private String getKey(File file) {
        File parentFile = file.getParentFile();
        if (parentFile.getName().equals("cdc")) {
            return getCDCKey(parentFile);
        } else if (parentFile.getName().equals("external_record")) {
            return getExternalRecordFullName(parentFile.getParentFile(), file);
        } else {
            return getFullLoadKey(parentFile);
        }
    }

    private String getExternalRecordFullName(File parentFile, File file) {
        // For B/C/external_record/f.csv this returns B/C/external_record/f.csv, keeping the file's
        // own name, so a re-upload lands on the same key.
        return parentFile.getParentFile().getName() + "/"
                + parentFile.getName() + "/external_record/"
                + file.getName();
    }

    private String getFullLoadKey(File file) {
        // For A/B/C/x.csv, called with C, this gives B/C/<random UUID>.csv, so every upload makes
        // a new object.
        return file.getParentFile().getName() + "/" + file.getName() + "/" + UUID.randomUUID().toString() + ".csv";
    }

    private String getCDCKey(File file) {
        // All CDC files go to one flat cdc/ folder under the task prefix, each under a fresh
        // random name.
        return "cdc/" + UUID.randomUUID().toString() + ".csv";
    }

    /**
     * Does nothing; run() calls it as its last step.
     */
    @Override
    public void close() { }

    /**
     * Pairs a started upload with its local file, so run() can wait on the upload and then delete
     * the file.
     */
    private final class UploadContainer {

        private final UploadImpl upload;
        private final File localFile;

        UploadContainer(UploadImpl upload, File localFile) {
            this.upload = upload;
            this.localFile = localFile;
        }

        public UploadImpl getUpload() {
            return upload;
        }

        public File getLocalFile() {
            return localFile;
        }
    }
}
