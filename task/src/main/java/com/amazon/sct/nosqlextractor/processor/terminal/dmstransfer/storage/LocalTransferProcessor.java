/*
 * Writes one chunk to a file under the temporary root, encrypted unless the settings turn
 * encryption off, and hands each non-JSON file to S3CarrierManager.relocate for upload. Processors
 * are reused: LocalTemporaryStorage binds a chunk with transfer() and runs it, and run() always
 * ends by clearing the chunk, rejoining the shared pool and notifying all waiters on transferSync.
 */
package com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage;

import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.s3carrier.S3CarrierManager;
import com.amazon.sct.nosqlextractor.security.CryptographicManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

class LocalTransferProcessor implements Runnable {

    private final Object transferSync;
    private final S3CarrierManager s3CarrierManager;
    private final boolean shouldNotEncrypt;
    private final String tempRoot;
    private final Logger logger;
    private final ConcurrentLinkedQueue<LocalTransferProcessor> storage;

    private LocalTemporaryStorage.InnerContainer container;
    /**
     * Created only when encryption is on; with encryption off, write() never reads it.
     */
    private CryptographicManager manager;

    LocalTransferProcessor(Object transferSync,
                           ConcurrentLinkedQueue<LocalTransferProcessor> localTransferPool,
                           S3CarrierManager s3CarrierManager,
                           File tempRoot, Logger logger, boolean shouldNotEncrypt) {
        this.transferSync = transferSync;
        this.storage = localTransferPool;
        this.s3CarrierManager = s3CarrierManager;
        this.tempRoot = tempRoot.getAbsolutePath();
        this.logger = logger;
        this.shouldNotEncrypt = shouldNotEncrypt;
        if (!this.shouldNotEncrypt) {
            this.manager = new CryptographicManager();
        }
    }

    /**
     * Binds the chunk and returns this, so the caller can run it inline or submit it; the next
     * call replaces the chunk.
     */
    LocalTransferProcessor transfer(LocalTemporaryStorage.InnerContainer container) {
        this.container = container;
        return this;
    }


    @Override
    public void run() {
        File target = new File(tempRoot, container.getSubPath());
        try {
            // When the parent folder already existed, createNewFile() tells a new file from one
            // being overwritten; either way the stream below truncates it.
            if (!target.getParentFile().mkdirs()) {
                if (target.createNewFile()) {
                    logger.TARGET_DATA_TERMINAL.writeInfo("File [%s] was created success!", target);
                } else {
                    logger.TARGET_DATA_TERMINAL.writeInfo("File [%s] was rewrote success with new data.", target);
                }
            } else {
                logger.TARGET_DATA_TERMINAL.writeInfo("File [%s] was created success!", target);
            }

            try (FileOutputStream stream = new FileOutputStream(target)) {
                if (target.getName().endsWith(".json")) {
                    write(stream);
                } else {
                    write(stream);
                    // write() has flushed the bytes before the path is queued for upload.
                    this.s3CarrierManager.relocate(target);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged; the finally block still returns this processor to the
            // pool.
            logger.TARGET_DATA_TERMINAL.writeCriticalError(e);
        } finally {
            // Release the data and return this processor to the pool
            this.container.setData(null);
            this.container.setSubPath(null);
            // Added to the pool before notifyAll, so a woken apply() caller finds the pool
            // non-empty.
            this.storage.add(this);
            synchronized (transferSync) {
                transferSync.notifyAll();
            }
        }
    }

    private void write(FileOutputStream stream) throws Exception {
        if (this.shouldNotEncrypt) {
            stream.write(this.container.getData());
        } else {
            stream.write(this.container.getCryptoData(this.manager));
        }
        stream.flush();
    }


}
