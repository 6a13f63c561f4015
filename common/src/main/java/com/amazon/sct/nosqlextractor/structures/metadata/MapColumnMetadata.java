/*
 * Adds key and value element descriptions to column metadata. Each element is itself column
 * metadata, so nested maps and sequences form a tree. Equality and hashing add both elements to
 * the base fields and recurse through nested containers.
 */
package com.amazon.sct.nosqlextractor.structures.metadata;

import com.amazon.sct.nosqlextractor.processor.origin.DataType;
import com.amazon.sct.nosqlextractor.structures.ColumnKind;

import java.util.Objects;

/**
 * Map column metadata for the Cassandra
 */
public class MapColumnMetadata extends ColumnMetadata {

    private final ColumnMetadata keyType;
    private final ColumnMetadata valueType;


    public MapColumnMetadata(DataType containerType, ColumnMetadata keyType,
                             ColumnMetadata valueType, String name,
                             ColumnKind columnsKind) {
        super(containerType, name, columnsKind);
        this.keyType = keyType;
        this.valueType = valueType;
    }

    public ColumnMetadata getKeyType() {
        return this.keyType;
    }

    public ColumnMetadata getValueType() {
        return this.valueType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        // Type, name and kind are compared first, so the element descriptions are only walked when
        // those already match.
        if (!super.equals(obj)) return false;
        MapColumnMetadata that = (MapColumnMetadata) obj;
        return Objects.equals(keyType, that.keyType) && Objects.equals(valueType, that.valueType);
    }

    @Override
    public int hashCode() {
        // Folds in the base hash so that maps equal under equals also hash alike.
        return Objects.hash(super.hashCode(), keyType, valueType);
    }
}
