/*
 * Counts elapsed minutes on its own thread: run() parks on the lock while the pause flag is set,
 * otherwise sleeps one minute, logs the count and adds one. start() clears the flag and wakes the
 * parked thread under the same lock; stop() only sets the flag, so the loop parks again after
 * finishing its current minute.
 */
package com.amazon.sct.nosqlextractor.statistics;

import com.amazon.sct.nosqlextractor.logger.Logger;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ElapsedTimeEngine implements Runnable, Serializable {

    private static final long serialVersionUID = -8367700783371324538L;

    private final AtomicLong elapsedTime = new AtomicLong(0);

    private final String lock = "";

    /**
     * Starts TRUE, so run() counts nothing until start() is called.
     */
    private volatile Boolean wait = Boolean.TRUE;

    ElapsedTimeEngine() {
    }

    @Override
    public void run() {
        while (true) {
            try {
                if (wait) {
                    synchronized (lock) {
                        // Checked again under the lock that start() notifies under, so its notify
                        // is not missed.
                        while (wait) {
                            lock.wait();
                        }
                    }
                }

                TimeUnit.MINUTES.sleep(1);
                Logger.STATISTICS.writeTrace("Elapsed time update: %s", elapsedTime.getAndIncrement());
            } catch (InterruptedException e) {
                // An interrupted sleep or wait is logged and the loop carries on with its next
                // pass.
                Logger.STATISTICS.writeCriticalError(e);
            }
        }
    }

    Long getCurrentElapsedTime() {
        return elapsedTime.get();
    }

    void stop() {
        this.wait = Boolean.TRUE;
    }

    void start() {
        this.wait = Boolean.FALSE;
        synchronized (this.lock) {
            lock.notifyAll();
        }
    }

}
