/*
 * Holds the four thread pools of one task, sized from the processor count, and shuts them down
 * together. Each pool logs to its own subsystem of the context's logger. Callers reach the pools
 * only through the getters, typed as plain ThreadPoolExecutor.
 */
package com.amazon.sct.nosqlextractor.concurrency;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.logger.Logger;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadProvider {

    private final SubThreadPoolExecutor mainExecutor;
    private final ThreadPoolExecutor utilExecutor;
    private final ThreadPoolExecutor servicesExecutor;
    private final ThreadPoolExecutor transferExecutor;

    /**
     * Builds a new provider with four fresh pools on every call; synchronized only serializes
     * construction, and nothing is cached.
     */
    public static synchronized ThreadProvider of(Context context) {
        return new ThreadProvider(context);
    }

    private ThreadProvider(Context context) {
        // Twice the processor count: with 4 processors baseSize is 8, giving main 8, utility 9,
        // services 8 and transfer 32 threads.
        int baseSize = Runtime.getRuntime().availableProcessors() * 2;
        Logger logger = context.getLogger();
        this.mainExecutor = SubThreadPoolExecutor.of(logger.MAIN_THREAD_POOL, baseSize);
        this.utilExecutor = SubThreadPoolExecutor.of(logger.UTILITY_THREAD_POOL, baseSize + 1);
        this.servicesExecutor = SubThreadPoolExecutor.of(logger.SERVICES_THREAD_POOL, baseSize);
        this.transferExecutor = SubThreadPoolExecutor.of(logger.TRANSFER_THREAD_POOL, baseSize * 4);
    }

    public ThreadPoolExecutor getMainExecutor() {
        return mainExecutor;
    }

    public ThreadPoolExecutor getUtilExecutor() {
        return utilExecutor;
    }

    public ThreadPoolExecutor getServicesExecutor() {
        return servicesExecutor;
    }

    public ThreadPoolExecutor getTransferExecutor() {
        return transferExecutor;
    }

    /**
     * Shuts the pools down one after another in main, utility, services, transfer order, waiting
     * up to 10 seconds for each, so a full call can take about 40 seconds. A pool that hasn't
     * finished is only reported, and the next one proceeds. An interrupt during a wait ends the
     * method, so the pools after it are not shut down.
     */
    public void shutdown() {
        try {
            mainExecutor.shutdown();
            if (!mainExecutor.awaitTermination(10, TimeUnit.SECONDS) &&
                    !mainExecutor.isTerminated()) {
                System.err.println("mainExecutor didn't finish");
            }
            utilExecutor.shutdown();
            if (!utilExecutor.awaitTermination(10, TimeUnit.SECONDS) &&
                    !utilExecutor.isTerminated()) {
                System.err.println("utilExecutor didn't finish");
            }
            servicesExecutor.shutdown();
            if (!servicesExecutor.awaitTermination(10, TimeUnit.SECONDS) &&
                    !servicesExecutor.isTerminated()) {
                System.err.println("servicesExecutor didn't finish");
            }
            transferExecutor.shutdown();
            if (!transferExecutor.awaitTermination(10, TimeUnit.SECONDS) &&
                    !transferExecutor.isTerminated()) {
                System.err.println("transferExecutor didn't finish");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when all four pools have been shut down, whether or not their tasks have finished.
     */
    public boolean isShutdown() {
        return mainExecutor.isShutdown() &&
                utilExecutor.isShutdown() &&
                servicesExecutor.isShutdown() &&
                transferExecutor.isShutdown();
    }
}
