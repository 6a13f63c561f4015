/*
 * Lifecycle of a table processor, advanced by setState and, for COMPLETE, by getState; each
 * predicate tests single states, so isExtractionNotComplete is also true for COMPLETE.
 */
package com.amazon.sct.nosqlextractor.processor;

public enum TableProcessorState {
    NEW,
    NEED_RECOVERY,
    EXTRACTION,
    EXTRACTION_COMPLETE,
    COMPLETE;

    public boolean cycleComplete() {
        return this == COMPLETE;
    }

    public boolean isExtractionComplete() {
        return this == EXTRACTION_COMPLETE;
    }

    public boolean isExtractionNotComplete() {
        return this != EXTRACTION_COMPLETE;
    }

    public boolean isRecovery() {
        return this == NEED_RECOVERY;
    }
}
