/*
 * Presents one column identifier as a single-component cell name, so key columns can be handed to
 * code that works on CellName values. Every index and the whole-buffer view return the same name
 * bytes. The end-of-component marker and copying hand back this, and the size figures are zero.
 */
package com.amazon.sct.nosqlextractor.processor.origin.adapter;

import java.nio.ByteBuffer;

import org.apache.cassandra.config.CFMetaData;
import org.apache.cassandra.cql3.ColumnIdentifier;
import org.apache.cassandra.db.composites.AbstractComposite;
import org.apache.cassandra.db.composites.CellName;
import org.apache.cassandra.db.composites.CellNameType;
import org.apache.cassandra.db.composites.Composite;
import org.apache.cassandra.utils.memory.AbstractAllocator;

/**
 * The name of a cell that carries a partition key or clustering value: a single component, the
 * column's name, with no clustering prefix and no collection element.
 */
public class PrimaryKeyCell extends AbstractComposite implements CellName {

    private final ColumnIdentifier columnName;

    public PrimaryKeyCell(ColumnIdentifier columnName) {
        this.columnName = columnName;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public ByteBuffer get(int i) {
        // The index is not checked, so any i, even one past size(), returns the column name bytes.
        return columnName.bytes;
    }

    @Override
    public ByteBuffer toByteBuffer() {
        return columnName.bytes;
    }

    @Override
    public Composite withEOC(EOC eoc) {
        return this;
    }

    @Override
    public int clusteringSize() {
        return 0;
    }

    @Override
    public ColumnIdentifier cql3ColumnName(CFMetaData metadata) {
        return columnName;
    }

    @Override
    public ByteBuffer collectionElement() {
        return null;
    }

    @Override
    public boolean isCollectionCell() {
        return false;
    }

    @Override
    public boolean isSameCQL3RowAs(CellNameType type, CellName other) {
        // Every other cell counts as part of the same CQL row, whatever its name holds.
        return true;
    }

    @Override
    public CellName copy(CFMetaData cfm, AbstractAllocator allocator) {
        return this;
    }

    @Override
    public long unsharedHeapSizeExcludingData() {
        return 0;
    }

    @Override
    public long unsharedHeapSize() {
        return 0;
    }
}
