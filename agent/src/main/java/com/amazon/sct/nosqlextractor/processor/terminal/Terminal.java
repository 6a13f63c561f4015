package com.amazon.sct.nosqlextractor.processor.terminal;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage.TemporaryStorage;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;

import java.util.Objects;

/**
 * This class is the abstract base for data producers. Terminal bind with storage and context
 * for reach all needed resources and then can make it header and prepares data for transfer.
 *
 */
public abstract class Terminal<T> implements AutoCloseable {

    private Context context;
    private TemporaryStorage storage;
    private final ObjectInfo info;
    private Logger logger;

    /**
     * Built this way the terminal has no context, storage or logger, so getStorage, putLine and
     * close all fail.
     */
    public Terminal(ObjectInfo info) {
        this.info = info;
    }

    /**
     * This constructor requires a non-null context, since the logger is taken from it immediately.
     */
    public Terminal(Context context, TemporaryStorage storage,
                    ObjectInfo info) {
        this.context = context;
        this.storage = storage;
        this.info = info;
        this.logger = context.getLogger();
    }

    protected Context getContext() {
        return context;
    }

    protected Logger getLogger() {
        return logger;
    }

    public ObjectInfo getInfo() {
        return info;
    }

    /**
     * Fails fast with a NullPointerException when the terminal was built without storage.
     */
    public TemporaryStorage getStorage() {
        return Objects.requireNonNull(storage);
    }

    /**
     * Each call hands one complete byte block to storage under the given relative path.
     */
    protected void putLine(String subPath, byte[] messages) {
        getStorage().apply(subPath, messages);
    }

    @Override
    public void close() throws Exception {
        // The storage passed in is owned by this terminal and is closed with it.
        storage.close();
    }
}
