/*
 * Persists four kinds of task state as serialized files. Table metadata and data corteges each get
 * a file that is written once, while task status and statistic engines overwrite the file at their
 * path. The loop in run() polls each item under the lock but does the disk work outside it, so a
 * slow write does not block a register call.
 */
package com.amazon.sct.nosqlextractor.core.memento;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.core.TaskState;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.statistics.StatisticEngine;
import com.amazon.sct.nosqlextractor.structures.MementoDataCortege;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;
import com.amazon.sct.nosqlextractor.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * Runs on the main executor for the life of the task and writes queued state to files under the
 * memento storage folder. The register methods add items to the queues and wake this loop.
 */
public final class Caretaker implements Runnable {

    /**
     * These are plain LinkedLists, so the register methods add to them and run() takes from them
     * only while holding the lock.
     */
    private final Queue<TableMetadata> metadataStorage = new LinkedList<>();
    private final Queue<MementoDataCortege> dataStorage = new LinkedList<>();
    private final Queue<TaskState> taskStatus = new LinkedList<>();
    private final Queue<StatisticEngine> statisticEngines = new LinkedList<>();
    private final File mementoStorage;
    private final Logger logger;

    /**
     * Volatile because delete() clears it from another thread while run() and the save methods
     * read it without the lock.
     */
    private volatile boolean running = true;

    public synchronized void register(TableMetadata candidate) {
        if (candidate != null) {
            metadataStorage.add(candidate);
        }
        // Called even when the candidate is null, so a register call always wakes a waiting loop;
        // notify needs the monitor, which the synchronized method holds.
        notify();
    }

    public synchronized void register(MementoDataCortege candidate) {
        if (candidate != null) {
            dataStorage.add(candidate);
        }
        notify();
    }

    public synchronized void register(TaskState taskState) {
        taskStatus.add(taskState);
        notify();
    }

    public synchronized void register(StatisticEngine statisticEngine) {
        this.statisticEngines.add(statisticEngine);
        notify();
    }

    public static Caretaker of(Context context) {
        return new Caretaker(context);
    }

    private Caretaker(Context context) {
        this.mementoStorage = context.getSettings().getMemento_storage();
        this.logger = context.getLogger();
        // The fields are assigned before this line because the loop may start on another thread as
        // soon as it is submitted.
        context.getThreadProvider().getMainExecutor().execute(this);
    }

    /**
     * After delete() clears running, the loop still takes what is queued, without writing it, and
     * ends once every queue is empty.
     */
    @Override
    public void run() {
        // Each pass takes at most one item from each queue, in the order metadata, data, status,
        // statistic; five queued metadata items need five passes.
        while (running || !allStorageEmpty()) {
            try {
                if (!metadataStorage.isEmpty()) {
                    saveMemento(Memento.wrap(getMetadataCandidate()));
                }
                if (!dataStorage.isEmpty()) {
                    saveMemento(Memento.wrap(getDataCandidate()));
                }
                if (!taskStatus.isEmpty()) {
                    // Status and statistic go through rewriteMemento, so a newer item replaces the
                    // file an older one left at the same path.
                    rewriteMemento(Memento.wrap(getTaskStatus()));
                }
                if (!statisticEngines.isEmpty()) {
                    rewriteMemento(Memento.wrap(getStatisticEngine()));
                }
                // When every queue is empty, the loop waits up to 10 seconds or until a register
                // call notifies it.
                if (allStorageEmpty()) {
                    synchronized (this) {
                        TimeUnit.SECONDS.timedWait(this, 10);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // The failure is logged and the loop goes on to its next pass; the item already
                // polled is not requeued.
                logger.MEMENTO.writeCriticalError(e);
            }
        }
    }

    /**
     * Synchronized so the four checks are made while no register call is changing the queues.
     */
    private synchronized boolean allStorageEmpty() {
        return metadataStorage.isEmpty() &&
                dataStorage.isEmpty() &&
                taskStatus.isEmpty() &&
                statisticEngines.isEmpty();
    }

    private synchronized StatisticEngine getStatisticEngine() {
        return statisticEngines.poll();
    }

    private synchronized TaskState getTaskStatus() {
        return taskStatus.poll();
    }

    private synchronized TableMetadata getMetadataCandidate() {
        return metadataStorage.poll();
    }

    private synchronized MementoDataCortege getDataCandidate() {
        return dataStorage.poll();
    }

    /**
     * Writes a new file and never replaces one. When mkdirs creates the folder, the file is new
     * and gets written; when the folder exists, createNewFile decides, and false means the file is
     * already there, so it is skipped with a warning.
     */
    private void saveMemento(Memento candidate) throws IOException {
        if (!running) {
            return;
        }
        logger.MEMENTO.writeTrace("Save state on disk: %s", candidate);
        File file = new File(mementoStorage, candidate.getPath());
        // TODO Необходимо проверить на нужно ли это делать
        if (!file.getParentFile().mkdirs() && !file.createNewFile()) {
            logger.MEMENTO.writeWarning("Memento file at the specified address [%s] already exists! ", file);
            return;
        }
        write(file, candidate.serialize());
        logger.MEMENTO.writeTrace("Saving state on disk was completely successful!", candidate);
    }

    private void rewriteMemento(Memento candidate) throws IOException {
        if (!running) {
            return;
        }
        logger.MEMENTO.writeTrace("Save state on disk: %s", candidate);
        // The existing file is deleted only when the folder and the file both already existed;
        // either way write() then creates or truncates it, so the result is a replaced file.
        File file = new File(mementoStorage, candidate.getPath());
        // TODO Необходимо проверить на нужно ли это делать
        if (!file.getParentFile().mkdirs() && !file.createNewFile() && file.delete()) {
            logger.MEMENTO.writeTrace("Memento file rewrite: %s", candidate);
        }
        write(file, candidate.serialize());
        logger.MEMENTO.writeTrace("Saving state on disk was completely successful!", candidate);
    }

    private void write(File file, Serializable candidate) throws IOException {
        // Checked again because delete() may have cleared running after the caller's own check.
        if (!running) {
            return;
        }
        // One serialized object per file; the try closes the file stream even if writeObject
        // throws.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(candidate);
            oos.flush();
            oos.close();
        }
    }

    /**
     * Stops writing, then checks once a second until run() has drained the metadata, data and
     * status queues, and only then deletes the whole storage folder. An interrupt during the sleep
     * is printed and the wait continues.
     */
    public void delete() {
        running = false;
        while (!metadataStorage.isEmpty() ||
                !dataStorage.isEmpty() ||
                !taskStatus.isEmpty()) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        FileUtil.deleteFolder(mementoStorage.toPath());
    }
}
