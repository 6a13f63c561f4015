/*
 * Thread pool that reports to the subsystem logger it is given: an info line on creation, a debug
 * line before each task runs, and an error entry for any throwable a task ends with. Instances
 * come only from the two static of factories.
 */
package com.amazon.sct.nosqlextractor.concurrency;

import com.amazon.sct.nosqlextractor.logger.SubsystemLogger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class SubThreadPoolExecutor extends ThreadPoolExecutor {

    private final SubsystemLogger subsystem;

    private SubThreadPoolExecutor(SubsystemLogger subsystem, int nThreads) {
        // Core size is nThreads and the maximum is nThreads << 1 (8 gives 16). A
        // ThreadPoolExecutor grows past its core only when the queue refuses a task, and this
        // unbounded queue never does, so the pool runs nThreads threads.
        super(nThreads, nThreads << 1, 1, TimeUnit.DAYS, new LinkedBlockingQueue<>());
        this.subsystem = subsystem;
        this.subsystem.writeInfo("Was successful created");
    }

    private SubThreadPoolExecutor(SubsystemLogger subsystem, int nThreads, ThreadFactory factory) {
        super(nThreads, nThreads << 1, 1, TimeUnit.DAYS, new LinkedBlockingQueue<>(), factory);
        this.subsystem = subsystem;
        this.subsystem.writeInfo("Was successful created");
    }

    static SubThreadPoolExecutor of(SubsystemLogger subsystem, int nThreads) {
        return new SubThreadPoolExecutor(subsystem, nThreads);
    }

    static SubThreadPoolExecutor of(SubsystemLogger subsystem, int nThreads, ThreadFactory factory) {
        return new SubThreadPoolExecutor(subsystem, nThreads, factory);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        subsystem.writeDebug("Start execute.Thread - [%s] Runnable - [%s].", t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        // Tasks passed to execute report their throwable here; with submit the throwable is held
        // in the Future and t is null.
        if (t != null) {
            subsystem.writeError(t);
        }
    }
}
