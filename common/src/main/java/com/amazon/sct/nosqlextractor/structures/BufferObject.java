/*
 * Pairs a cell's text with the DataType that CSVBufferWriter uses to decide whether the cell
 * prints as numeric.
 */
package com.amazon.sct.nosqlextractor.structures;

import com.amazon.sct.nosqlextractor.processor.origin.DataType;

public class BufferObject {

    private final DataType type;
    private final String value;

    public BufferObject(
            final DataType type,
            final String value
    ) {
        this.type = type;
        this.value = value;
    }

    public DataType getDataType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
