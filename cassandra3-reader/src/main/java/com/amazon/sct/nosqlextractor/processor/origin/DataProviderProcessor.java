/*
 * Turns one SSTable into rows of output buffers. A scanner yields partitions, and each row becomes
 * a BuffersContainer whose slots hold the partition key components, then the clustering values,
 * then one value per static or regular column in select order, with a tombstone marker for any
 * column the row lacks. The field index is the slot cursor shared by collectPK,
 * collectClusteringKeys, collectRegularColumns and processDeleteRow, so they run in that order and
 * index is reset to 0 after each row. Each container is tagged INSERT, UPDATE or DELETE and handed
 * to a LimitedSizeList, which is flushed after every partition and closed when the scan ends.
 */
package com.amazon.sct.nosqlextractor.processor.origin;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.processor.origin.adapter.ClusteringCell;
import com.amazon.sct.nosqlextractor.structures.CellStatus;
import com.amazon.sct.nosqlextractor.structures.dataset.DataSetContainer;
import com.amazon.sct.nosqlextractor.structures.dataset.DmlAction;
import com.amazon.sct.nosqlextractor.structures.dataset.LimitedSizeList;
import com.amazon.sct.nosqlextractor.structures.dataset.buffer.Buffer;
import com.amazon.sct.nosqlextractor.structures.dataset.buffer.BuffersContainer;
import com.amazon.sct.nosqlextractor.structures.dataset.buffer.MapBuffer;
import com.amazon.sct.nosqlextractor.structures.dataset.buffer.ScalarBuffer;
import com.amazon.sct.nosqlextractor.structures.dataset.buffer.SequenceBuffer;
import com.amazon.sct.nosqlextractor.structures.dataset.buffer.TupleBuffer;
import com.amazon.sct.nosqlextractor.structures.dataset.buffer.UDTBuffer;
import com.google.common.collect.Iterables;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.cassandra.config.ColumnDefinition;
import org.apache.cassandra.cql3.ColumnIdentifier;
import org.apache.cassandra.db.Clustering;
import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.db.marshal.CollectionType;
import org.apache.cassandra.db.marshal.CompositeType;
import org.apache.cassandra.db.marshal.TupleType;
import org.apache.cassandra.db.marshal.UserType;
import org.apache.cassandra.db.rows.BTreeRow;
import org.apache.cassandra.db.rows.Cell;
import org.apache.cassandra.db.rows.RangeTombstoneMarker;
import org.apache.cassandra.db.rows.Row;
import org.apache.cassandra.db.rows.Unfiltered;
import org.apache.cassandra.db.rows.UnfilteredRowIterator;
import org.apache.cassandra.db.transform.Transformation;
import org.apache.cassandra.io.sstable.ISSTableScanner;
import org.apache.cassandra.io.sstable.format.SSTableReader;
import org.apache.cassandra.serializers.CollectionSerializer;
import org.apache.cassandra.transport.ProtocolVersion;

/**
 * Holds mutable per-row state in index and staticRow, so calls to run on one instance must not
 * overlap.
 */
class DataProviderProcessor implements Runnable {

    /**
     * Passes over the marker that closes a range deletion, so that the deletion is read once.
     */
    private static final Transformation<UnfilteredRowIterator> OPENING_MARKERS = new Transformation<UnfilteredRowIterator>() {
        @Override
        protected RangeTombstoneMarker applyToMarker(RangeTombstoneMarker marker) {
            // isOpen(false) asks about forward iteration order, so a boundary marker that closes
            // one range and opens the next is kept; returning null removes the marker from the
            // stream.
            return marker.isOpen(false) ? marker : null;
        }
    };

    private final Logger logger;
    private final SSTableReader reader;
    /**
     * Receives finished rows; it is capped at Short.MAX_VALUE (32767) entries, with the container
     * passed through to it.
     */
    private final LimitedSizeList storage;
    /**
     * Number of output slots per row: every key, clustering, static and regular column, less the
     * two hidden entries of a static compact table.
     */
    private final int columnsSize;
    /**
     * Static then regular column names in select order; their positions are the phases a Pointer
     * walks, and their count is what a full INSERT must reach.
     */
    private final List<String> regularNames;
    /**
     * Partition key columns in declared order, matched by position to the components of a
     * composite key.
     */
    private final List<ColumnDefinition> primaryNames;
    /**
     * Next slot to fill in the current row's container; every collector advances it, and run
     * resets it to 0 after each row.
     */
    private int index;
    /**
     * Static row of the partition being read.
     */
    private Row staticRow;

    DataProviderProcessor(Context context, DataSetContainer container, SSTableReader reader) {
        logger = context.getLogger();
        storage = new LimitedSizeList(Short.MAX_VALUE, container);
        this.reader = reader;
        regularNames = new ArrayList<>();
        primaryNames = new ArrayList<>();

        if (reader.metadata.isStaticCompactTable()) {
            // A compact table without clustering has two hidden entries in allColumns() that are
            // not written as output slots, so the row width shrinks by 2 and the static columns
            // are the value columns.
            columnsSize = reader.metadata.allColumns().size() - 2;
            for (Iterator<ColumnDefinition> columns = reader.metadata.partitionColumns().statics.selectOrderIterator(); columns.hasNext(); ) {
                ColumnDefinition column = columns.next();
                regularNames.add(column.name.toString());
            }
        } else {
            columnsSize = reader.metadata.allColumns().size();
            // Static columns come before the regular ones, as in the table metadata.
            for (Iterator<ColumnDefinition> columns = reader.metadata.partitionColumns().statics.selectOrderIterator(); columns.hasNext(); ) {
                ColumnDefinition column = columns.next();
                regularNames.add(column.name.toString());
            }
            // columns(false) selects the regular columns, which are appended after the statics.
            for (Iterator<ColumnDefinition> columns = reader.metadata.partitionColumns().columns(false).selectOrderIterator(); columns.hasNext(); ) {
                ColumnDefinition column = columns.next();
                regularNames.add(column.name.toString());
            }
        }

        // getPrimaryKeyCells pairs this list index by index with the split key components, so the
        // order must follow partitionKeyColumns().
        for (ColumnDefinition column : reader.metadata.partitionKeyColumns()) {
            primaryNames.add(column);
        }
    }

    @Override
    public void run() {

        // Renames the thread to the SSTable file name before logging the start.
        informAboutBegin();

        Row row = null;
        // The scanner is closed by try-with-resources even when reading fails.
        try (ISSTableScanner scanner = reader.getScanner()) {
            while (scanner.hasNext()) {
                UnfilteredRowIterator partition = Transformation.apply(scanner.next(), OPENING_MARKERS);
                // Each partition starts without a row, so one without rows reads as a deletion.
                row = null;
                // Kept for the whole partition so that getCellsWithSelectOrder can put the static
                // cells before each clustered row's cells.
                staticRow = partition.staticRow();
                // The do-while runs at least once, so a partition with no rows still produces one
                // output row.
                do {
                    // Each row gets a fresh container, and its slots start at index, which is 0
                    // here.
                    BuffersContainer container = new BuffersContainer(columnsSize);
                    DmlAction rowDmlAction;
                    collectPK(container, partition);

                    // Compact tables without clustering keep their data in the static row, so
                    // that row is read instead of iterating clustered rows.
                    boolean isStaticCompact = reader.metadata.isStaticCompactTable();
                    if (isStaticCompact) {
                        row = partition.staticRow();
                    }
                    // a partition without rows or a row without cells is treated as a deletion
                    boolean isDeletion
                            = row == null && !partition.hasNext()
                            || partition.hasNext() && (row = isStaticCompact ? partition.staticRow() : asRow(partition.next())).columnCount() == 0;
                    // An empty row is treated as a deletion only when the table has columns beyond
                    // the keys (and, for a static compact table, beyond its two hidden entries).
                    // With only key a and clustering b, an empty row still carries all its data in
                    // the keys, so it goes through the else branch.
                    if (isDeletion && reader.metadata.allColumns().size() != (reader.metadata.partitionKeyColumns().size() + reader.metadata.clusteringColumns().size() + (isStaticCompact ? 2 : 0))) {
                        processDeleteRow(container, row);
                        rowDmlAction = DmlAction.DELETE;
                    } else {
                        rowDmlAction = checkRowStatement(row);
                        collectClusteringKeys(container, row);
                        collectRegularColumns(container, row);
                    }

                    // DELETE rows are stored only when the SSTable directory path contains
                    // "backups"; elsewhere they are dropped. Both branches reset index, so the
                    // next row's keys start at slot 0.
                    if (rowDmlAction.equals(DmlAction.DELETE) && !reader.descriptor.directory.getAbsolutePath().contains("backups")) {
                        index = 0;
                    } else {
                        storage.add(container, rowDmlAction);
                        index = 0;
                    }
                } while (partition.hasNext());
                // Flushes the buffered rows at each partition boundary.
                storage.flush();
            }
        } catch (Exception e) {
            logger.SOURCE_DATA_PROVIDER.writeCriticalError(e);
        }

        informAboutEnd();

        try {
            storage.close();
        } catch (Exception e) {
            logger.SOURCE_DATA_PROVIDER.writeCriticalError(e);
        }
        reader.releaseSummary();
    }

    /**
     * Writes the clustering values when the row is known (it is null for a partition with no
     * rows), then a tombstone in every slot up to columnsSize. For example, one partition key, one
     * clustering and three other columns give columnsSize 5: slot 0 holds the key, slot 1 the
     * clustering value, and slots 2 to 4 tombstones.
     */
    private void processDeleteRow(BuffersContainer container, Row row) {
        if (row != null) {
            collectClusteringKeys(container, row);
        }
        while (index < columnsSize) {
            container.add(index++, CellStatus.TOMBSTOUN.getByteBuffer());
        }
    }

    /**
     * A row counts as INSERT only when every non-key column, static ones included, has a live
     * cell; any missing or tombstoned column makes it an UPDATE.
     */
    private DmlAction checkRowStatement(Row row) {
        // For example, regularNames [s, v1, v2] with live cells for s, v1 and v2 gives 3 and
        // INSERT; a tombstoned v2 gives 2 and UPDATE.
        int expectedSize = regularNames.size();
        if (expectedSize != receivedForProcessing(expectedSize, row)) {
            return DmlAction.UPDATE;
        }
        return DmlAction.INSERT;
    }

    private int receivedForProcessing(int expectedSize, Row row) {
        // The set counts each column name once, so the several cells of a non-frozen collection
        // add only 1.
        Set<ByteBuffer> storage = new HashSet<>(expectedSize);
        for (Cell cell : getCellsWithSelectOrder(row)) {
            if (!cell.isTombstone()) {
                storage.add(cell.column().name.bytes);
            }
        }
        return storage.size();
    }

    private void collectRegularColumns(BuffersContainer container, Row row) {
        // The cursor walks cells, where a non-frozen collection spans several cells; the phase
        // walks regularNames, one per output slot.
        Cell[] cells = getCellsWithSelectOrder(row);
        Pointer p = new Pointer();
        while (index < columnsSize) {
            ColumnDefinition definition = getDefinition(cells, p);
            if (definition != null) {
                // When the cell's column is not the one expected at this phase, each skipped
                // column gets a tombstone. For example, regularNames [a, b, c] with only a cell
                // for c: phases 0 and 1 write tombstones for a and b, then phase 2 matches and c's
                // value is written.
                if (isModificationBias(definition, p)) {
                    do {
                        container.add(index++, CellStatus.TOMBSTOUN.getByteBuffer());
                        p.setPhase(p.getPhase() + 1);
                    } while (isModificationBias(definition, p));
                }
                container.add(index++, getBuffer(definition.type, p, cells));
                // Collection readers leave the cursor on the last cell they consumed, so this step
                // moves to the next column's first cell.
                p.incrementAndGet();
                p.setPhase(p.getPhase() + 1);
            } else {
                // No cells remain, so every column still unfilled is written as a tombstone.
                while (index < columnsSize) {
                    container.add(index++, CellStatus.TOMBSTOUN.getByteBuffer());
                }
                break;
            }
        }
    }

    private Cell[] getCellsWithSelectOrder(Row row) {
        // A clustered row is read together with its partition's static cells.
        Iterable<Cell> rowCells = row == staticRow ? row.cells() : Iterables.concat(staticRow.cells(), row.cells());
        // Only static and regular cells are kept; they are then reordered to follow regularNames.
        Cell[] cells = Iterables.toArray(Iterables.filter(rowCells, this::isRegularKind), Cell.class);
        Cell[] result = new Cell[cells.length];
        // This local counter shadows the field index and leaves the slot cursor untouched.
        int index = 0;
        // For each name, every matching cell is appended in its original order, so the cells of
        // one collection stay adjacent.
        for (String regular : regularNames) {
            for (Cell cell : cells) {
                if (cell.column().name.toString().equals(regular)) {
                    result[index++] = cell;
                }
            }
        }
        return result;
    }

    private ColumnDefinition getDefinition(Cell[] cells, Pointer p) {
        // Returns null once the cursor has passed the last cell, which callers read as no more
        // data.
        if (p.getCursor() >= cells.length) {
            return null;
        }
        return cells[p.getCursor()].column();
    }

    private boolean isModificationBias(ColumnDefinition definition, Pointer point) {
        // Compares the column expected at the pointer's phase with the current cell's column.
        return !regularNames.get(point.getPhase()).equals(definition.name.toString());
    }

    private Buffer getBuffer(AbstractType<?> type, Pointer pointer, Cell[] cells) {
        // The supplier reads the cell at the cursor when it is called, so inside collection
        // readers it follows the cursor as they advance.
        return getBuffer(type, pointer, cells, () -> cells[pointer.getCursor()].value());
    }

    private Buffer getBuffer(AbstractType<?> type, Pointer pointer, Cell[] cells, Supplier<ByteBuffer> value) {
        // Multi-cell collections are read across successive cells; every other type is read from
        // the single value the supplier gives.
        if (type.isCollection()) {
            return type.isMultiCell() ? getCollection(pointer, cells) : getFrozenCollection(type, pointer, cells, value);
        } else if (type.isTuple()) {
            return getTuple(type, value);
        } else if (type.isUDT()) {
            return getUDT(type, pointer, cells, value);
        } else {
            return getScalar(value);
        }
    }

    private Buffer getUDT(AbstractType<?> type, Pointer pointer, Cell[] cells, Supplier<ByteBuffer> value) {
        // A deleted UDT has no value to split, as a deleted frozen collection.
        if (!value.get().hasRemaining()) {
            return CellStatus.TOMBSTOUN.getByteBuffer();
        }
        List<Buffer> udtFields = new ArrayList<>();

        // split yields one entry per serialized field. A null entry becomes a tombstone, and each
        // present field is converted by its own field type, so nested collections or UDTs become
        // nested buffers.
        ByteBuffer[] records = ((UserType) type).split(value.get());
        for (int i = 0; i < records.length; i++) {
            ByteBuffer record = records[i];
            Buffer buffer;
            if (record == null) {
                buffer = CellStatus.TOMBSTOUN.getByteBuffer();
            } else {
                buffer = getBuffer(((UserType) type).fieldType(i), pointer, cells, () -> record);
            }
            udtFields.add(buffer);
        }
        return new UDTBuffer(udtFields.toArray(new Buffer[0]));
    }

    private Buffer getTuple(AbstractType<?> type, Supplier<ByteBuffer> value) {
        List<ScalarBuffer> tupleBuffs = new ArrayList<>();

        // Each component is kept as a raw ScalarBuffer, with no conversion by its component type.
        for (ByteBuffer record : ((TupleType) type).split(value.get())) {
            tupleBuffs.add(new ScalarBuffer(record));
        }

        return new TupleBuffer(tupleBuffs.toArray(new ScalarBuffer[0]));
    }

    /**
     * A frozen collection is one cell that holds the whole collection: its elements (for a map,
     * each key followed by its value) are split from that value; a deleted one has no value.
     */
    private Buffer getFrozenCollection(AbstractType<?> type, Pointer pointer, Cell[] cells, Supplier<ByteBuffer> value) {
        if (!value.get().hasRemaining()) {
            return CellStatus.TOMBSTOUN.getByteBuffer();
        }
        CollectionType<?> collection = (CollectionType<?>) type;
        boolean isMap = collection.kind == CollectionType.Kind.MAP;
        // Set elements are typed by nameComparator, and list and map elements by valueComparator.
        AbstractType<?> elementType = collection.kind == CollectionType.Kind.SET ? collection.nameComparator() : collection.valueComparator();
        List<Buffer> keys = new ArrayList<>();
        List<Buffer> elements = new ArrayList<>();
        // A duplicate is read, so the reads below leave the cell's own buffer position unchanged.
        ByteBuffer input = value.get().duplicate();
        // The protocol V3 layout is an element count followed by length-prefixed values, with key
        // then value for each map entry. For example, {1:'a', 2:'b'} reads count 2, then 1, 'a',
        // 2, 'b', giving keys [1, 2] and values ['a', 'b'].
        int size = CollectionSerializer.readCollectionSize(input, ProtocolVersion.V3);
        for (int i = 0; i < size; i++) {
            if (isMap) {
                keys.add(new ScalarBuffer(CollectionSerializer.readValue(input, ProtocolVersion.V3)));
            }
            ByteBuffer element = CollectionSerializer.readValue(input, ProtocolVersion.V3);
            elements.add(getBuffer(elementType, pointer, cells, () -> element));
        }
        Buffer[] values = elements.toArray(new Buffer[0]);
        return isMap ? new MapBuffer(keys.toArray(new Buffer[0]), values) : new SequenceBuffer(values);
    }

    private Buffer getScalar(Supplier<ByteBuffer> value) {
        return new ScalarBuffer(value.get());
    }

    /**
     * A range deletion is read as a deleted row of the clustering values that open it.
     */
    private Row asRow(Unfiltered unfiltered) {
        if (unfiltered.isRow()) {
            return (Row) unfiltered;
        }
        RangeTombstoneMarker marker = (RangeTombstoneMarker) unfiltered;
        // The bound's raw clustering values may be a prefix, which gives fewer clustering slots;
        // the deletion time is the one the marker opens.
        return BTreeRow.emptyDeletedRow(Clustering.make(marker.clustering().getRawValues()), Row.Deletion.regular(marker.openDeletionTime(false)));
    }

    private boolean isRegularKind(Cell cell) {
        // Static cells count as regular, matching the names collected in the constructor.
        return cell.column().kind == ColumnDefinition.Kind.REGULAR || cell.column().kind == ColumnDefinition.Kind.STATIC;
    }

    private Buffer getCollection(Pointer point, Cell[] cells) {
        // Dispatches on the kind of the collection whose first cell is at the cursor.
        if (((CollectionType) cells[point.getCursor()].column().type).kind == CollectionType.Kind.MAP) {
            return getMapCollection(point, cells);
        } else {
            return getSequenceCollection(point, cells);
        }
    }

    private Buffer getMapCollection(Pointer point, Cell[] cells) {
        List<Buffer> keys = new ArrayList<>();
        List<Buffer> values = new ArrayList<>();
        ColumnIdentifier name = cells[point.getCursor()].column().name;
        // Consumes consecutive cells of the same column, one entry per cell. The key is the cell
        // path's first element, and the value is the cell value converted by the map's value type.
        while (point.getCursor() < cells.length) {
            Cell cell = cells[point.getCursor()];
            if (name.equals(cell.column().name)) {
                keys.add(new ScalarBuffer(cell.path().get(0)));
                values.add(getBuffer(((CollectionType) cell.column().type).valueComparator(), point, cells));
            } else {
                // Steps back onto this map's last cell, since the caller advances the cursor after
                // writing. For example, cells [m k1, m k2, x] from cursor 0 read two entries, stop
                // at 2 on x and step back to 1; the caller's increment returns to 2.
                point.decrement();
                break;
            }
            point.incrementAndGet();
        }
        return new MapBuffer(keys.toArray(new Buffer[0]), values.toArray(new Buffer[0]));
    }

    private Buffer getSequenceCollection(Pointer point, Cell[] cells) {
        List<Buffer> participant = new ArrayList<>();
        ColumnIdentifier name = cells[point.getCursor()].column().name;
        while (point.getCursor() < cells.length) {
            Cell cell = cells[point.getCursor()];
            if (name.equals(cell.column().name)) {
                CollectionType type = (CollectionType) cell.column().type;
                boolean isList = type.kind == CollectionType.Kind.LIST;
                AbstractType genericType = isList ? type.valueComparator() : type.nameComparator();
                // A list element is the cell value, while a set element is stored in the cell
                // path, so it is read from path element 0.
                Supplier<ByteBuffer> valueProcessor = isList ? cell::value : () -> cell.path().get(0);
                participant.add(getBuffer(genericType, point, cells, valueProcessor));
            } else {
                // As in getMapCollection, this leaves the cursor on the collection's last cell.
                point.decrement();
                break;
            }
            point.incrementAndGet();
        }
        return new SequenceBuffer(participant.toArray(new Buffer[0]));
    }

    private void collectPK(BuffersContainer buffer, UnfilteredRowIterator partition) {
        Cell[] cells;
        // A CompositeType key is a multi-column partition key whose components are split out;
        // otherwise the whole key is the single component.
        if (reader.header.keyType() instanceof CompositeType) {
            CompositeType type = (CompositeType) reader.header.keyType();
            cells = getPrimaryKeyCells(type, partition);
        } else {
            cells = getPrimaryKeyCells(null, partition);
        }
        Pointer i = new Pointer();
        while (i.getCursor() < cells.length) {
            ColumnDefinition definition = getDefinition(cells, i);
            // Each key component is wrapped as a cell, so the same typed conversion as for other
            // columns applies.
            buffer.add(index++, getBuffer(definition.type, i, cells));
            i.incrementAndGet();
            i.setPhase(i.getPhase() + 1);
        }
    }

    private void collectClusteringKeys(BuffersContainer container, Row row) {
        Cell[] cells = getClusteringCells(row);
        // Rows without clustering values write nothing here, so the regular columns follow the
        // partition key directly.
        if (cells != null) {
            Pointer i = new Pointer();
            while (i.getCursor() < cells.length) {
                ColumnDefinition definition = getDefinition(cells, i);
                container.add(index++, getBuffer(definition.type, i, cells));
                i.incrementAndGet();
                i.setPhase(i.getPhase() + 1);
            }
        }
    }

    private Cell[] getClusteringCells(Row row) {
        Cell[] cells = null;
        if (row.clustering() != null && row.clustering().size() > 0) {
            cells = new Cell[row.clustering().size()];
            for (int i = 0; i < row.clustering().size(); i++) {
                // Values are paired with clustering columns by position.
                cells[i] = new ClusteringCell(reader.metadata.clusteringColumns().get(i), row.clustering().get(i));
            }
        }
        return cells;
    }

    private Cell[] getPrimaryKeyCells(CompositeType type, UnfilteredRowIterator partition) {
        Cell[] cells = null;
        if (type != null) {
            cells = new Cell[primaryNames.size()];
            int index = 0;
            // Components are paired with primaryNames by position.
            for (ByteBuffer component : type.split(partition.partitionKey().getKey())) {
                cells[index] = new ClusteringCell(primaryNames.get(index), component);
                index++;
            }
        } else {
            cells = new Cell[1];
            // For a non-composite key, only the first partition key column is used, holding the
            // whole key bytes.
            cells[0] = new ClusteringCell(primaryNames.get(0), partition.partitionKey().getKey());
        }
        return cells;
    }

    private void informAboutBegin() {
        Thread current = Thread.currentThread();
        // The thread stays named after the SSTable file, so both the start and end messages report
        // that name.
        current.setName(reader.getFilename());
        logger.SOURCE_DATA_PROVIDER.writeInfo("Start lazy collection loading [%s : %s]", current.getId(), current.getName());
    }

    private void informAboutEnd() {
        Thread current = Thread.currentThread();
        logger.SOURCE_DATA_PROVIDER.writeInfo("End lazy collection loading [%s:%s]", current.getId(), current.getName());
    }

    private class Pointer {
        /**
         * Position in regularNames, the output column expected next.
         */
        private int phase;
        /**
         * Position in the cells array; collection readers move it across a column's cells.
         */
        private int cursor = 0;

        Pointer() {
            phase = 0;
        }

        public int getPhase() {
            return phase;
        }

        public void setPhase(int phase) {
            this.phase = phase;
        }

        public int getCursor() {
            return cursor;
        }

        public void setCursor(int cursor) {
            this.cursor = cursor;
        }

        Pointer incrementAndGet() {
            cursor++;
            return this;
        }

        /**
         * Undoes one advance, so that a collection reader can leave the cursor on its last cell.
         */
        void decrement() {
            --cursor;
        }

    }

}
