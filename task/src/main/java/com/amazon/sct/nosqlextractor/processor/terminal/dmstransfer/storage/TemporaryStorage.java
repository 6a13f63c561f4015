/*
 * Contract for the chunk store; getStorage builds the local store on the configured data-storage
 * folder and starts its run() loop on the services executor before returning it.
 */
package com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage;

import com.amazon.sct.nosqlextractor.core.Context;

public interface TemporaryStorage extends Runnable, AutoCloseable {
    void apply(String subPath, byte[] data);

    static TemporaryStorage getStorage(Context context) {
        TemporaryStorage result = new LocalTemporaryStorage(context.getSettings().getData_storage(), context);
        context.getThreadProvider().getServicesExecutor().execute(result);
        return result;
    }

    void delete();
}
