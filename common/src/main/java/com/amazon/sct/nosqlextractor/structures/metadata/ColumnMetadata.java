/*
 * Describes one column by its data type, name and kind, and caches the UTF-8 byte length of the
 * name when it is built. Equality and hashing use type, name and kind only; nameSize is left out
 * because it follows from name.
 */
package com.amazon.sct.nosqlextractor.structures.metadata;

import com.amazon.sct.nosqlextractor.processor.origin.DataType;
import com.amazon.sct.nosqlextractor.structures.ColumnKind;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Column metadata class for the Cassandra
 */
public abstract class ColumnMetadata implements Serializable {

    private static final long serialVersionUID = 2935504808660875847L;
    private final DataType cellType;
    private final String name;
    private final long nameSize;
    private final ColumnKind columnsKind;

    public ColumnMetadata(final DataType cellType, final String name,
                          final ColumnKind columnsKind) {
        this.cellType = cellType;
        this.name = name;
        // Counts UTF-8 bytes, not chars: a name "é" gives 2 here while length() gives 1. A null
        // name throws NullPointerException at this point.
        this.nameSize = name.getBytes(StandardCharsets.UTF_8).length;
        this.columnsKind = columnsKind;
    }

    public DataType getDataType() {
        return this.cellType;
    }

    public String getName() {
        return this.name;
    }

    public long getNameSize() {
        return this.nameSize;
    }

    public ColumnKind getColumnsKind() {
        return this.columnsKind;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The exact class match means a scalar and a sequence column with the same type, name and
        // kind are never equal.
        if (obj == null || getClass() != obj.getClass()) return false;
        ColumnMetadata that = (ColumnMetadata) obj;
        return Objects.equals(cellType, that.cellType)
                && Objects.equals(name, that.name)
                && columnsKind == that.columnsKind ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(cellType, name, columnsKind);
    }
}
