/*
 * Wraps a bare value as a Cassandra cell of one column, so it can be passed where the row API
 * expects a Cell. Timestamp, TTL and local deletion time are fixed at zero, and there is no cell
 * path. Only the column, the value and toString carry data.
 */
package com.amazon.sct.nosqlextractor.processor.origin.adapter;

import java.nio.ByteBuffer;

import org.apache.cassandra.config.ColumnDefinition;
import org.apache.cassandra.db.rows.AbstractCell;
import org.apache.cassandra.db.rows.Cell;
import org.apache.cassandra.db.rows.CellPath;

public class ClusteringCell extends AbstractCell {

    /**
     * Stored as given, so value() hands back the caller's own buffer, with its position and
     * contents shared.
     */
    private final ByteBuffer value;


    public ClusteringCell(ColumnDefinition column, ByteBuffer value) {
        super(column);
        this.value = value;
    }

    @Override
    public ByteBuffer value() {
        return value;
    }

    @Override
    public long timestamp() {
        return 0;
    }

    @Override
    public int ttl() {
        return 0;
    }

    @Override
    public int localDeletionTime() {
        return 0;
    }

    @Override
    public CellPath path() {
        return null;
    }

    @Override
    public Cell withUpdatedColumn(ColumnDefinition newColumn) {
        return null;
    }

    @Override
    public Cell withUpdatedValue(ByteBuffer newValue) {
        return null;
    }

    @Override
    public Cell withUpdatedTimestampAndLocalDeletionTime(long newTimestamp, int newLocalDeletionTime) {
        return null;
    }

    @Override
    public Cell withSkippedValue() {
        return null;
    }

    @Override
    public long unsharedHeapSizeExcludingData() {
        return 0;
    }


    @Override
    public String toString() {
        // Renders the value bytes through the column's type, so an int column named id holding 42
        // prints as [id=42 followed by the liveness part.
        return String.format("[%s=%s %s]", column().name, column.type.getString(value()), livenessInfoString());
    }

    /**
     * The branch follows the superclass's isExpiring and isTombstone checks, which here see the
     * fixed zero TTL and deletion time.
     */
    private String livenessInfoString() {
        if (isExpiring()) {
            return String.format("ts=%d ttl=%d ldt=%d", timestamp(), ttl(), localDeletionTime());
        } else if (isTombstone()) {
            return String.format("ts=%d ldt=%d", timestamp(), localDeletionTime());
        } else {
            return String.format("ts=%d", timestamp());
        }
    }
}
