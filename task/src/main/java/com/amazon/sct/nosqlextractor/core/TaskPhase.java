package com.amazon.sct.nosqlextractor.core;

/**
 * Two task phases, each carrying the label its package-private getPhaseName returns, such as
 * full-load for MAIN_FLOW.
 */
public enum TaskPhase {

    MAIN_FLOW("full-load"),
    CDC_FLOW("cdc");

    private final String phaseName;

    TaskPhase(String phaseName) {
        this.phaseName = phaseName;
    }

    String getPhaseName() {
        return phaseName;
    }
}
