/*
 * Collects local files passed to relocate() and uploads them to the configured S3 bucket under a
 * prefix equal to the task ID, through a pool of TransferProcessor carriers. of() starts run() on
 * the main executor. run() waits up to 8 hours for a first file, builds the client and pool, and
 * writes the empty cdc folder object. It then loops, draining every queued file into one batch per
 * free carrier and running that batch on the transfer executor. relocateAndWaitComplete uploads on
 * the caller's thread instead. Without an S3 section in the settings, run(), relocate() and
 * relocateAndWaitComplete() return at once.
 */
package com.amazon.sct.nosqlextractor.s3carrier;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.ThreadContext;

public final class S3CarrierManager implements Runnable {

    private final Context context;
    private final Logger logger;
    private final String taskIDPrefix;
    private final Object sync;
    private final ConcurrentLinkedQueue<File> candidates;
    /**
     * True only when the settings carry an S3 section; fixed for the manager's life.
     */
    private final boolean managerActive;
    private AmazonS3 s3;
    private String bucketName;
    /**
     * Stays null until lazyInitWorkers() runs, and is what that method checks so that it builds
     * everything only once.
     */
    private ConcurrentLinkedQueue<TransferProcessor> carriers;

    private S3CarrierManager(Context context) {
        this.sync = new Object();
        this.context = context;
        this.logger = context.getLogger();
        this.taskIDPrefix = context.getTaskDescriptor().getTaskID();
        this.candidates = new ConcurrentLinkedQueue<>();
        this.managerActive = context.getSettings().getS3() != null;

        // Nothing else is built here; s3 stays null, so delete() makes no remote calls.
        if (!this.managerActive) {
            return;
        }

        logger.SOURCE_DATA_PROVIDER.writeInfo("The module was initialized.");
    }

    /**
     * Builds the client and the pool once, only from static keys in the settings. The region is set
     * only when one is configured. The worker pool size is core minus 3, as in the local storage.
     */
    private synchronized void lazyInitWorkers() {
        if (this.carriers != null) {
            return;
        }

        this.bucketName = this.context.getSettings().getS3().getBucketName();

        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();

        if (context.getSettings().getS3().getRegion() != null) {
            builder.withRegion(context.getSettings().getS3().getRegion());
        }

        builder.withCredentials(new AWSCredentialsProviderChain(
                new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                        context.getSettings().getS3().getAccessKey(),
                        context.getSettings().getS3().getSecretKey()
                )))
        );

        this.s3 = builder.build();

        TransferManager transferManager = TransferManagerBuilder.standard().withS3Client(this.s3).build();

        this.carriers = new ConcurrentLinkedQueue<>();

        // A core size of 8 gives 5 carriers, all sharing one TransferManager and client.
        for (int i = 0; i < context.getThreadProvider().getTransferExecutor().getCorePoolSize() - 3; i++) {
            carriers.add(new TransferProcessor(transferManager, bucketName, taskIDPrefix, logger, context));
        }
    }

    /**
     * Uploads synchronously on the caller's thread, then returns the carrier to the pool, also
     * when run() throws.
     */
    public void relocateAndWaitComplete(File candidate) {
        if (!this.managerActive) return;

        TransferProcessor carrier = getFreeCarrier();
        try {
            carrier.forThe(Collections.singletonList(candidate)).run();
        } finally {
            this.carriers.add(carrier);
        }
    }

    public void relocate(File candidate) {
        if (!this.managerActive) return;

        synchronized (sync) {
            // The add and notifyAll happen under sync, so a run() thread in timedWait wakes for
            // the new file.
            candidates.add(candidate);
            sync.notifyAll();
        }
    }

    public static S3CarrierManager of(Context context) {
        S3CarrierManager s3CarrierManager = new S3CarrierManager(context);
        // run() starts as soon as the manager is made, so it is already waiting for files before
        // any relocate() call.
        context.getThreadProvider().getMainExecutor().execute(s3CarrierManager);
        return s3CarrierManager;
    }

    public int queueSize() {
        // Counts files still waiting to be batched; files already handed to a carrier are not
        // included.
        return candidates.size();
    }

    @Override
    public void run() {
        if (!managerActive) return;

        ThreadContext.put("tname", context.getTaskDescriptor().getTaskID());

        // Order matters: the wait comes first, lazyInitWorkers() follows even if the 8 hours pass
        // with no file, and createCDCFolder() needs the client that it builds.
        this.waitForCandidates();
        this.createCDCFolder();
        // The loop has no exit; an interrupted wait is logged and the loop goes on.
        while (true) {
            if (candidates.isEmpty()) {
                waitForNewCandidates();
            } else {
                // Blocks until a carrier is free, so no more batches run at once than there are
                // carriers.
                TransferProcessor carrier = getFreeCarrier();
                // transferToS3 is evaluated on this thread, so the queue is drained before the
                // async task starts and the next pass sees it empty.
                CompletableFuture.runAsync(
                        transferToS3(carrier, candidates),
                        context.getThreadProvider().getTransferExecutor()
                ).whenComplete((argVoid, throwable) -> {
                    // Runs on success and on failure alike, so a carrier whose batch threw still
                    // rejoins the pool.
                    carriers.add(carrier);
                });
            }
        }
    }

    private void waitForNewCandidates() {
        try {
            synchronized (sync) {
                // Returns after one minute or on relocate()'s notifyAll, and the loop then checks
                // the queue again.
                TimeUnit.MINUTES.timedWait(sync, 1);
            }
            if (candidates.isEmpty())
                logger.S3CARRIER.writeTrace("New candidates to upload not found.Waiting...");
        } catch (InterruptedException e) {
            logger.S3CARRIER.writeTrace("S3CarrierManager was interrupted.");
        }
    }

    private void waitForCandidates() {
        try {
            synchronized (sync) {
                // A file relocated before this wait needs no notify.
                if (candidates.isEmpty()) {
                    TimeUnit.HOURS.timedWait(sync, 8);
                }
            }
        } catch (InterruptedException e) {
            logger.S3CARRIER.writeTrace("S3CarrierManager was interrupted.");
        }

        this.lazyInitWorkers();
    }

    /**
     * Polls and then sleeps one second on every pass, even when the poll succeeded, so each call
     * takes at least a second.
     */
    private TransferProcessor getFreeCarrier() {
        if (this.carriers == null) {
            this.lazyInitWorkers();
        }
        TransferProcessor result;
        do {
            result = this.carriers.poll();
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                logger.SOURCE_DATA_PROVIDER.writeCriticalError(e);
            }
        } while (result == null);
        return result;
    }

    private Runnable transferToS3(TransferProcessor carrier, ConcurrentLinkedQueue<File> candidates) {
        // Takes a size snapshot: with 3 files queued, 3 are polled into the batch, and any file
        // added meanwhile waits for a later pass.
        int size = candidates.size();
        List<File> toTransfer = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            File candidate = candidates.poll();
            logger.S3CARRIER.writeTrace("File %s prepared for transfer to s3.", candidate);
            toTransfer.add(candidate);
        }

        return carrier.forThe(toTransfer);
    }

    public void delete() {
        if (!candidates.isEmpty()) {
            candidates.clear();
        }

        try {
            if (s3 == null) {
                return;
            }
            List<DeleteObjectsRequest.KeyVersion> trashKeys = new ArrayList<>();
            DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(this.bucketName);

            // Delete the task's objects in batches of 1000 keys
            for (S3ObjectSummary summary : S3Objects.withPrefix(this.s3, this.bucketName, this.taskIDPrefix)) {
                trashKeys.add(new DeleteObjectsRequest.KeyVersion(summary.getKey()));
                if (trashKeys.size() == 1000) {
                    deleteObjectsRequest.setKeys(trashKeys);
                    s3.deleteObjects(deleteObjectsRequest);
                    trashKeys.clear();
                }
            }
            // Sends the last partial batch: 2500 keys go out as 1000, then 1000, then these 500.
            if (!trashKeys.isEmpty()) {
                deleteObjectsRequest.setKeys(trashKeys);
                s3.deleteObjects(deleteObjectsRequest);
            }
        } catch (Exception e) {
            // Failures are logged on the static AGENT logger and not rethrown.
            Logger.AGENT.writeCriticalError(e);
        }
    }

    private void createCDCFolder() {
        // Writes an empty object whose key ends with a slash, so the cdc folder exists under the
        // task prefix; it needs s3 to be built.
        s3.putObject(this.bucketName, this.taskIDPrefix + "/cdc/", "");
    }
}
