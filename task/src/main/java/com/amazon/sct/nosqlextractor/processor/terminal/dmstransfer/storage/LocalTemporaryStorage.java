/*
 * Buffers chunks handed to apply() in a deque, and the single run() loop passes each one to a
 * pooled LocalTransferProcessor that writes it under the root folder. The pool is filled in the
 * constructor and shared with the processors, which put themselves back after each write and
 * notify transferSync, releasing callers parked in apply(). dequeSync pairs apply() with run():
 * each add notifies the waiting loop, and close() notifies it too so the loop can see that isAlive
 * has turned false. JSON chunks are written on the loop thread, and all others on the transfer
 * executor.
 */
package com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.security.CryptographicManager;
import com.amazon.sct.nosqlextractor.utils.FileUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.ThreadContext;

public class LocalTemporaryStorage implements TemporaryStorage {

    private final Object dequeSync;
    private final Object transferSync;
    private final ConcurrentLinkedDeque<InnerContainer> deque;
    private final ConcurrentLinkedQueue<LocalTransferProcessor> localTransferPool;
    private final Logger logger;
    private final Context context;
    private final Path root;
    /**
     * Cleared only by close(); run() keeps looping while it is true.
     */
    private boolean isAlive;

    LocalTemporaryStorage(File root, Context context) {

        this.isAlive = true;
        this.dequeSync = new Object();

        this.transferSync = new Object();
        this.deque = new ConcurrentLinkedDeque<>();
        this.localTransferPool = new ConcurrentLinkedQueue<>();

        this.context = context;
        this.logger = context.getLogger();

        // mkdirs() returns false both when the folder already exists and when it can't be made;
        // only the trace message differs, and construction goes on either way.
        if (root.mkdirs()) {
            logger.TARGET_DATA_TERMINAL.writeTrace("Storage by path [%s] will be created.", root);
        } else {
            logger.TARGET_DATA_TERMINAL.writeTrace("The [%s] directory is assigned to the temporary folder.", root);
        }

        // One processor per core thread of the transfer executor, minus 3: a core size of 8 gives
        // 5 processors, all writing under the same root and sharing transferSync and this pool.
        for (int i = 0; i < context.getThreadProvider().getTransferExecutor().getCorePoolSize() - 3; i++) {
            this.localTransferPool.add(
                    new LocalTransferProcessor(this.transferSync, this.localTransferPool,
                            context.getS3CarrierManager(),
                            root, logger, context.getSettings().isShould_not_encrypt())
            );
        }

        this.root = root.toPath();
    }

    @Override
    public void apply(String subPath, byte[] data) {
        // This is backpressure: callers park until a processor returns itself and calls notifyAll
        // on transferSync. The emptiness check is made again under the lock, so a release that
        // happens in between is not missed.
        if (this.localTransferPool.isEmpty()) {
            synchronized (this.transferSync) {
                try {
                    if (this.localTransferPool.isEmpty()) {
                        this.transferSync.wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt is logged, and the chunk is still queued below.
                    logger.TARGET_DATA_TERMINAL.writeCriticalError(e);
                }
            }
        }
        synchronized (this.dequeSync) {
            this.deque.add(InnerContainer.of(subPath, data));
            // Wakes the run() loop if it is parked on dequeSync.
            this.dequeSync.notify();
        }
    }

    @Override
    public void delete() {
        // close() runs first, so the loop stops and queued chunks are dropped before the folder is
        // removed.
        close();
        FileUtil.deleteFolder(root);
    }

    @Override
    public void run() {
        // Tags this thread's log lines with the task ID.
        ThreadContext.put("tname", context.getTaskDescriptor().getTaskID());
        while (isAlive) {
            if (this.deque.isEmpty()) {
                try {
                    synchronized (this.dequeSync) {
                        // Checked again under the lock that apply() adds under, so its notify is
                        // not missed.
                        if (this.deque.isEmpty()) {
                            this.dequeSync.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    logger.TARGET_DATA_TERMINAL.writeCriticalError(e);
                }
            } else {
                // Chunks are taken in the order they came. A JSON file is written whole on every
                // change, so its chunks are written here, one after another, and the newest one
                // stays; other chunks are written on the pool.
                // getFreeProcessor() blocks this loop until a writer is free.
                InnerContainer chunk = this.deque.pollFirst();
                // The chunk is bound to the processor before the branch, so both paths write the
                // same chunk.
                LocalTransferProcessor transfer = this.getFreeProcessor().transfer(chunk);
                if (chunk.getSubPath().endsWith(".json")) {
                    transfer.run();
                } else {
                    CompletableFuture.runAsync(transfer, context.getThreadProvider().getTransferExecutor());
                }
            }
        }
    }

    /**
     * Polls the pool every 500 ms until a processor comes back; an interrupt is logged and polling
     * goes on, so it returns only with a processor.
     */
    private LocalTransferProcessor getFreeProcessor() {
        LocalTransferProcessor result = null;
        while (result == null) {
            result = this.localTransferPool.poll();
            if (result == null) {
                try {
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException e) {
                    logger.SOURCE_DATA_PROVIDER.writeCriticalError(e);
                }
            }
        }
        return result;
    }

    @Override
    public void close() {
        logger.TARGET_DATA_TERMINAL.writeTrace("Local storage will be closed. State: deque size [%s]", deque);
        // Set before the notify below, so the woken loop exits at its next check instead of
        // waiting again.
        this.isAlive = false;
        synchronized (dequeSync) {
            dequeSync.notify();
        }
        // Chunks still queued and not yet taken by the loop are discarded, not written.
        this.deque.clear();
        logger.TARGET_DATA_TERMINAL.writeTrace("Local storage was closed successful! ");
    }

    /**
     * Holds one chunk's sub-path and bytes until a processor writes it; the processor sets both to
     * null afterwards.
     */
    final static class InnerContainer {

        private String subPath;
        private byte[] data;

        private InnerContainer(String subPath, byte[] data) {
            this.setSubPath(subPath);
            this.setData(data);
        }

        private static InnerContainer of(String subPath, byte[] data) {
            return new InnerContainer(subPath, data);
        }

        /**
         * Encrypts the whole chunk under the key name data.master; the S3 upload side decrypts
         * with the same name.
         */
        byte[] getCryptoData(CryptographicManager manager) throws Exception {
            return manager.encryptDataToByteArray("data.master", getData());
        }

        String getSubPath() {
            return subPath;
        }

        void setSubPath(String subPath) {
            this.subPath = subPath;
        }

        byte[] getData() {
            return data;
        }

        void setData(byte[] data) {
            this.data = data;
        }
    }

}
