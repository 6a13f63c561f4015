/*
 * Column metadata for a container with one element type, held as nested column metadata that may
 * itself be a container. Equality and hashing add that element to the base fields.
 */
package com.amazon.sct.nosqlextractor.structures.metadata;

import com.amazon.sct.nosqlextractor.processor.origin.DataType;
import com.amazon.sct.nosqlextractor.structures.ColumnKind;

import java.util.Objects;

/**
 * Sequence column metadata for the Cassandra
 */
public class SequenceColumnMetadata extends ColumnMetadata {

    private final ColumnMetadata genericType;

    public SequenceColumnMetadata(DataType containerType, ColumnMetadata genericType, String name,
                                  ColumnKind columnsKind) {
        super(containerType, name, columnsKind);
        this.genericType = genericType;
    }

    public ColumnMetadata getGenericType() {
        return this.genericType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) return false;
        SequenceColumnMetadata that = (SequenceColumnMetadata) obj;
        // A null element type on both sides counts as equal through Objects.equals.
        return Objects.equals(genericType, that.genericType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), genericType);
    }
}
