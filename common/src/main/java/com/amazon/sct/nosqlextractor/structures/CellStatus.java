/*
 * Each of the two constants owns one ScalarBuffer over a zero-capacity ByteBuffer, made once and
 * shared by every caller of getByteBuffer.
 */
package com.amazon.sct.nosqlextractor.structures;

import com.amazon.sct.nosqlextractor.structures.dataset.buffer.ScalarBuffer;

import java.nio.ByteBuffer;

public enum CellStatus {
    TOMBSTOUN(0),
    NULL(0);

    private final ScalarBuffer buffer;

    CellStatus(int size) {
        this.buffer = new ScalarBuffer(ByteBuffer.allocate(size));
    }

    public ScalarBuffer getByteBuffer() {
        return buffer;
    }
}
