/*
 * Lists the lifecycle states of the extraction agent, each with a lowercase text form returned by
 * getDescription. The static helpers read a given agent's current state through its getState,
 * which takes that agent's lock.
 */
package com.amazon.sct.nosqlextractor.core;

public enum AgentStatus {
    UNKNOWN("unknown"),
    ACTIVE("active"),
    RUNNING("running"),
    FAILED("failed"),
    RECOVERING("recovering"),
    WAITING_FOR_RECOVERY("waiting_for_recovery"),
    FAILED_TO_RECOVER("failed_to_recover");

    private String description;

    AgentStatus(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return ACTIVE == this;
    }

    public boolean isRunning() {
        return RUNNING == this;
    }

    public static boolean isRunning(ExtractionAgent agent) {
        return agent.getState().isRunning();
    }

    public boolean isWaitingForRecovery() {
        return WAITING_FOR_RECOVERY == this;
    }

    /**
     * ExtractionAgent enters this state when recovery finds tasks waiting for credentials, and
     * leaves it once updateTasks leaves at least one task in its map.
     */
    public static boolean isWaitingForRecovery(ExtractionAgent agent) {
        return agent.getState().isWaitingForRecovery();
    }

}
