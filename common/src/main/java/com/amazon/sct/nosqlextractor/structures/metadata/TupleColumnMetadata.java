/*
 * Column metadata for a tuple column: the container type from the parent class plus the metadata
 * of each position, which takes part in equality and hashing.
 */
package com.amazon.sct.nosqlextractor.structures.metadata;

import com.amazon.sct.nosqlextractor.processor.origin.DataType;
import com.amazon.sct.nosqlextractor.structures.ColumnKind;

import java.util.Arrays;

/**
 * Tuple column metadata for the Cassandra
 */
public class TupleColumnMetadata extends ColumnMetadata {

    /**
     * Metadata of each tuple position, in order.
     */
    private final ColumnMetadata[] tupleTypes;

    public TupleColumnMetadata(DataType containerType, ColumnMetadata[] tupleTypes, String name,
                               ColumnKind columnsKind) {
        super(containerType, name, columnsKind);
        // The array is kept as given and getTupleTypes returns that same array, so changing it
        // changes equals and hashCode.
        this.tupleTypes = tupleTypes;
    }

    public ColumnMetadata[] getTupleTypes() {
        return this.tupleTypes;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) return false;
        TupleColumnMetadata that = (TupleColumnMetadata) obj;
        // Position matters: a tuple of (int, text) is not equal to one of (text, int).
        return Arrays.equals(tupleTypes, that.tupleTypes);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Arrays.hashCode(tupleTypes);
    }
}
