/*
 * A two-way choice, CONSTANT or TRANSIENT, with no data attached.
 */
package com.amazon.sct.nosqlextractor.structures;

public enum LocalStorageStrategy {
    CONSTANT,
    TRANSIENT
}
