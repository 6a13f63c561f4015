package com.amazon.sct.nosqlextractor.core;

/**
 * States a task moves through; getName gives the constant in lower case, so RUNNING becomes
 * running, and each package-private is method tests for exactly one state.
 */
public enum TaskState {

    CREATING,
    CREATED,
    PENDING,
    FAILED,

    TESTING,
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED,
    DELETING;

    String getName() {
        return name().toLowerCase();
    }

    boolean isFailed() {
        return this == FAILED;
    }

    boolean isRunning() {
        return this == RUNNING;
    }

    boolean isStarting() {
        return this == STARTING;
    }

    boolean isStopping() {
        return this == STOPPING;
    }

    boolean isStopped() {
        return this == STOPPED;
    }
}
