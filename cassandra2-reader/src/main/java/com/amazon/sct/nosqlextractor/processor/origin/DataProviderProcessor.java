/*
 * Reads every partition of one SSTable and turns each CQL row into a BuffersContainer whose slots
 * follow column order: partition key parts first, then clustering values, then static and regular
 * columns. The shared field index is the running slot number; it is reset per row, and the collect
 * steps must run in that order, PK, clustering, regular, since each continues where the last
 * stopped. Nested values (UDTs, tuples, collections) are decoded recursively through getBuffer
 * with a Pointer over the row's cells. Each row gets a DmlAction and is added to storage and
 * flushed; after the scan the storage is closed and the reader's summary released.
 */
package com.amazon.sct.nosqlextractor.processor.origin;

import com.amazon.sct.nosqlextractor.NarrowingTypeUtils;
import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.processor.origin.adapter.PrimaryKeyCell;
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

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.cassandra.config.CFMetaData;
import org.apache.cassandra.config.ColumnDefinition;
import org.apache.cassandra.cql3.ColumnIdentifier;
import org.apache.cassandra.db.BufferCell;
import org.apache.cassandra.db.Cell;
import org.apache.cassandra.db.OnDiskAtom;
import org.apache.cassandra.db.RangeTombstone;
import org.apache.cassandra.db.composites.CellName;
import org.apache.cassandra.db.composites.Composite;
import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.db.marshal.CollectionType;
import org.apache.cassandra.db.marshal.CompositeType;
import org.apache.cassandra.db.marshal.ListType;
import org.apache.cassandra.db.marshal.SetType;
import org.apache.cassandra.db.marshal.TupleType;
import org.apache.cassandra.db.marshal.UserType;
import org.apache.cassandra.io.sstable.ISSTableScanner;
import org.apache.cassandra.io.sstable.SSTableIdentityIterator;
import org.apache.cassandra.io.sstable.format.SSTableReader;
import org.apache.cassandra.serializers.CollectionSerializer;
import org.apache.cassandra.transport.Server;

/**
 * Runnable so one instance can read one SSTable on its own thread; run renames that thread after
 * the SSTable file.
 */
class DataProviderProcessor implements Runnable{
    private final Logger logger;
    private final SSTableReader reader;
    private final CFMetaData metadata;
    /**
     * Each row is added and then flushed right away; closed once at the end of run.
     */
    private final LimitedSizeList storage;
    /**
     * Every row's container is filled until index reaches this count, on both the delete and the
     * regular path.
     */
    private final int columnsSize;
    /**
     * Position in this list is the phase used by collectRegularColumns, which relies on the row's
     * cells coming in this same order.
     */
    private final List<ColumnDefinition> regularNames;
    private final List<ColumnDefinition> clusteringNames;
    /**
     * Next free slot of the current row's container; set to 0 at the start of each row and
     * advanced by every collect method.
     */
    private int index;

    DataProviderProcessor(Context context, DataSetContainer container, SSTableReader reader) {
        logger = context.getLogger();
        storage = new LimitedSizeList(Short.MAX_VALUE, container);
        this.reader = reader;
        this.metadata = reader.metadata;
        this.columnsSize = metadata.allColumns().size();
        // Static columns come before the regular ones, as in the table metadata.
        this.regularNames = new ArrayList<>(metadata.staticColumns());
        this.regularNames.addAll(metadata.regularColumns());
        // A compact table with clustering keeps its one value column apart from the regular ones.
        if (metadata.compactValueColumn() != null) {
            this.regularNames.add(metadata.compactValueColumn());
        }
        this.clusteringNames = new ArrayList<>(metadata.clusteringColumns());
    }

    @Override
    public void run() {
        informAboutBegin();
        // Any exception ends the read of the rest of this SSTable; it is logged, and the end
        // trace, storage close and summary release still run.
        try (ISSTableScanner scanner = reader.getScanner()) {
            while (scanner.hasNext()) {
                SSTableIdentityIterator row = (SSTableIdentityIterator) scanner.next();
                List<OnDiskAtom> atoms = getAllAtoms(row);
                // A CQL row is the run of the partition's cells that share one clustering prefix;
                // the partition's static cells come first and go with each of its rows.
                int statics = (int) atoms.stream().takeWhile(atom -> atom.name().isStatic()).count();
                int from = statics;
                // A do-while, so a partition with no atoms past its static cells still yields one
                // row.
                do {
                    index = 0;
                    BuffersContainer container = new BuffersContainer(columnsSize);
                    collectPK(container, row);

                    DmlAction rowDmlAction;
                    // Past the static cells a range tombstone means a deleted row; with nothing
                    // left, only a partition with no static cells at all is a delete, while one
                    // with only static cells becomes a row of just those cells.
                    if (from < atoms.size() ? isRangeTombstone(atoms.get(from)) : statics == 0) {
                        // A deleted row keeps its clustering key, which its tombstone starts with.
                        if (from < atoms.size()) {
                            // The post-increment consumes the tombstone so the next row starts
                            // after it.
                            collectClusteringKeys(container, prepareClusteringColumn(((RangeTombstone) atoms.get(from++)).min));
                        }
                        processDeleteRow(container);
                        rowDmlAction = DmlAction.DELETE;
                    } else {
                        List<OnDiskAtom> cells = new ArrayList<>(atoms.subList(0, statics));
                        // Example: rows at 2..3 and 4 give to = 4; from moves there for the next
                        // pass.
                        int to = endOfRow(atoms, from);
                        cells.addAll(atoms.subList(from, to));
                        from = to;
                        // The static cells come first; the clustering is in the next ones.
                        collectClusteringKeys(container, cells.stream().filter(atom -> !atom.name().isStatic()).findFirst().orElse(cells.get(0)));
                        // Drop the cells with an empty column name (row markers) before reading regular columns
                        clearPKStub(cells);
                        // Runs on the cells after row markers are dropped, so a marker alone
                        // counts as no cells.
                        rowDmlAction = checkRowStatement(cells);
                        collectRegularColumns(container, cells);
                    }

                    // Deleted rows are only passed on when reading from a backups directory
                    if(rowDmlAction.equals(DmlAction.DELETE)) {
                        // Deleted rows are kept only when the SSTable's absolute directory path
                        // contains "backups"; otherwise the container is dropped.
                        if (reader.descriptor.directory.getAbsolutePath().contains("backups")) {
                            storage.add(container, rowDmlAction);
                            storage.flush();
                        }
                    } else {
                        storage.add(container, rowDmlAction);
                        storage.flush();
                    }
                } while (from < atoms.size());
            }
        } catch (Exception e){
            logger.SOURCE_DATA_PROVIDER.writeCriticalError(e);
        }
        informAboutEnd();
        try{
            storage.close();
        } catch (Exception e){
            logger.SOURCE_DATA_PROVIDER.writeCriticalError(e);
        }
        reader.releaseSummary();
    }

    private List<OnDiskAtom> getAllAtoms(SSTableIdentityIterator row) {
        ArrayList<OnDiskAtom> result = new ArrayList<>();
        while (row.hasNext()) {
            OnDiskAtom atom = row.next();
            // A range tombstone within the clustering deletes rows; a longer one clears a
            // collection column before it is written again.
            if (!isRangeTombstone(atom) || ((RangeTombstone) atom).min.size() <= clusteringNames.size()) {
                result.add(atom);
            }
        }
        result.trimToSize();
        return result;
    }

    /**
     * The end of the row that starts at the atom from: the atoms that share its clustering prefix.
     */
    private int endOfRow(List<OnDiskAtom> atoms, int from) {
        int to = from;
        // Stops at a range tombstone or the first cell of another CQL row; the start atom always
        // matches itself, so a cell at from yields at least from + 1.
        while (to < atoms.size() && !isRangeTombstone(atoms.get(to)) && ((CellName) atoms.get(to).name()).isSameCQL3RowAs(metadata.comparator, (CellName) atoms.get(from).name())) {
            to++;
        }
        return to;
    }

    private boolean isRangeTombstone(OnDiskAtom atom) {
        return atom instanceof RangeTombstone;
    }

    private void clearPKStub(List<OnDiskAtom> atoms) {
        atoms.removeIf(atom -> columnName(atom).toString().isEmpty());
    }

    /**
     * The column of a cell; a compact table with clustering names its cells by their clustering
     * alone, and they hold its value column.
     */
    private ColumnIdentifier columnName(OnDiskAtom atom) {
        ColumnIdentifier name = ((CellName) atom.name()).cql3ColumnName(metadata);
        // A null column name from the cell name falls back to the compact value column.
        return name == null ? metadata.compactValueColumn().name : name;
    }

    private void collectPK(BuffersContainer container, SSTableIdentityIterator row) {
        // A composite key is split into its components, one slot each, typed by the composite's
        // component types in order; a single-column key fills one slot with the whole key.
        if (reader.metadata.getKeyValidator() instanceof CompositeType) {
            CompositeType type = (CompositeType) reader.metadata.getKeyValidator();
            List<OnDiskAtom> cells = preparePK(type, row);
            Pointer pointer = new Pointer();
            while (pointer.cursor < cells.size()) {
                container.add(index++,getBuffer(type.types.get(pointer.phase), pointer, cells));
                pointer.cursor++;
                pointer.phase++;
            }
        } else {
            // Passing null selects the non-composite branch of preparePK.
            List<OnDiskAtom> cells = preparePK(null, row);
            Pointer pointer = new Pointer();
            while (pointer.cursor < cells.size()) {
                container.add(index++, getBuffer(metadata.partitionKeyColumns().get(0).type, pointer, cells));
                pointer.cursor++;
                pointer.phase++;
            }
        }
    }

    private void processDeleteRow(BuffersContainer container) {
        // Marks every remaining slot as a tombstone, so a deleted row still has columnsSize slots
        // after its key.
        while (index < columnsSize)
            container.add(index++, CellStatus.TOMBSTOUN.getByteBuffer());
    }

    private void collectClusteringKeys(BuffersContainer container, OnDiskAtom column) {
        // Without clustering columns the first atom is a regular cell, with no clustering values.
        if(clusteringNames.size()==0) return ;
        collectClusteringKeys(container, prepareClusteringColumn((CellName) column.name()));
    }

    private void collectClusteringKeys(BuffersContainer container, List<OnDiskAtom> cells) {
        Pointer pointer = new Pointer();
        while (pointer.cursor < cells.size()) {
            // Clustering values take the slots right after the partition key, typed by the
            // clustering column at the same position.
            container.add(index++,getBuffer(clusteringNames.get(pointer.phase).type, pointer, cells));
            pointer.cursor++;
            pointer.phase++;
        }
    }

    /**
     * One cell per clustering component, each named by the whole cell name and holding that
     * component as its value.
     */
    private List<OnDiskAtom> prepareClusteringColumn(CellName name) {
        List<OnDiskAtom> cells = new ArrayList<>();
        for(int i=0; i<name.clusteringSize(); i++){
            cells.add(new BufferCell(name,name.get(i)));
        }
        return cells;
    }

    /**
     * The prefix is never longer than clusteringNames, since getAllAtoms drops longer tombstones,
     * so get(i) stays in range.
     */
    private List<OnDiskAtom> prepareClusteringColumn(Composite prefix) {
        List<OnDiskAtom> cells = new ArrayList<>();
        for (int i = 0; i < prefix.size(); i++) {
            cells.add(new BufferCell(new PrimaryKeyCell(clusteringNames.get(i).name), prefix.get(i)));
        }
        return cells;
    }

    private List<OnDiskAtom> preparePK(CompositeType type, SSTableIdentityIterator row) {
        List<OnDiskAtom> cells = new ArrayList<>();
        // This local index only counts key columns; the row's slot counter is not touched.
        int index = 0;
        if(type!=null) {
            for (ByteBuffer component : type.split(row.getKey().getKey())) {
                PrimaryKeyCell primaryKeyCell = new PrimaryKeyCell(metadata.partitionKeyColumns().get(index).name);
                cells.add(new BufferCell(primaryKeyCell, component));
                index++;
            }
        } else {
            for(ColumnDefinition columnDefinition : metadata.partitionKeyColumns()){
                PrimaryKeyCell primaryKeyCell = new PrimaryKeyCell(columnDefinition.name);
                // Each partition key column receives the whole key bytes, as the key is not
                // composite here.
                cells.add(new BufferCell(primaryKeyCell,row.getKey().getKey()));
            }
        }
        return cells;
    }

    private DmlAction checkRowStatement(List<OnDiskAtom> regularCells) {
        // Example: columns a, b, c with cells for a and c give 2 distinct names, so UPDATE;
        // several cells of one collection column count once, since names go into a set.
        int expectedSize = regularNames.size();
        // A row counts as INSERT only when every non-key column, static ones included, has at
        // least one cell; fewer distinct names means a partial UPDATE, and no cells at all means
        // DELETE.
        if (expectedSize != receivedForProcessing(expectedSize, regularCells))
            if(regularCells.size()==0) return DmlAction.DELETE;
            else return DmlAction.UPDATE;
        else return DmlAction.INSERT;
    }

    private int receivedForProcessing(int expectedSize, List<OnDiskAtom> regularCells) {
        // A local set that shadows the storage field; it only counts distinct column names.
        Set<ColumnIdentifier> storage = new HashSet<>(expectedSize);
            for (OnDiskAtom cell : regularCells ) {
                storage.add(((CellName)cell.name()).cql3ColumnName(metadata));
            }
        return storage.size();
    }

    /**
     * phase walks regularNames and cursor walks cells. Example: names [a, b, c], cells [c]: a and
     * b have no cell and get tombstone slots, c gets its value, then with no cells left the rest
     * of the slots get tombstones.
     */
    private void collectRegularColumns(BuffersContainer container, List<OnDiskAtom> cells) {
        Pointer pointer = new Pointer();
        while (index<columnsSize) {
            OnDiskAtom preDefinition = getDefinition(cells, pointer);
                // A null result means the cells are used up.
                if(preDefinition==null || preDefinition instanceof RangeTombstone) {
                    while (index<columnsSize) {
                        container.add(index++,CellStatus.TOMBSTOUN.getByteBuffer());
                    }
                    break;
                } else {
                    Cell definition = (Cell) preDefinition;
                    // Columns without a cell are skipped by giving them tombstone slots until the
                    // name at phase matches this cell.
                    if (isModificationBias(definition, pointer)) {
                        do {
                            container.add(index++, CellStatus.TOMBSTOUN.getByteBuffer());
                            pointer.phase++;
                        } while (isModificationBias(definition, pointer));
                    }
                    // For a non-frozen collection getBuffer consumes all of that column's cells
                    // and leaves cursor on the last one, so the increment below moves to the next
                    // column.
                    container.add(index++, getBuffer(regularNames.get(pointer.phase).type, pointer, cells));
                    pointer.cursor++;
                    pointer.phase++;
                }
            }
    }

    private OnDiskAtom getDefinition(List<OnDiskAtom> cells, Pointer pointer) {
        // Null once the cursor is past the last cell.
        if (pointer.cursor >= cells.size())
            return null;
        return cells.get(pointer.cursor);
    }

    private boolean isModificationBias(Cell definition, Pointer point) {
        // Compares by string form; columnName is used so that compact-table cells match the
        // compact value column.
        return !regularNames.get(point.phase).name.toString()
                .equals(columnName(definition).toString());
    }

    // AbstractType<?> искл анотация для исключения явного приведения типов
    @SuppressWarnings("unchecked")
    private Buffer getBuffer(AbstractType<?> type, Pointer point, List<OnDiskAtom> cells) {
        // The lambda reads point.cursor when called, so it reads the cell the cursor is on at that
        // moment.
        return getBuffer(type, point, cells, () -> ((Cell) cells.get(point.cursor)).value());
    }

    // AbstractType<?> искл анотация для исключения явного приведения типов
    @SuppressWarnings("unchecked")
    private Buffer getBuffer(AbstractType<?> type, Pointer pointer, List<OnDiskAtom> cells, Supplier<ByteBuffer> value) {
        assert cells.get(pointer.cursor) instanceof Cell;
        Cell cell = (Cell) cells.get(pointer.cursor);
        // In Cassandra UserType is a subclass of TupleType, so the UDT check has to come before
        // the tuple check.
        if (NarrowingTypeUtils.isUDT(type))
            return getUDT(pointer, cells, value, type);
        else if (NarrowingTypeUtils.isTuple(type))
            return getTuple(cell, value, type);
        else if (NarrowingTypeUtils.isCollection(type))
            return type.isMultiCell() ? getCollection(pointer, cell, cells, type) : getFrozenCollection(pointer, cell, cells, value, type);
        // Any other type is read as one raw value.
        return getScalar(cell, value);
    }

    // AbstractType<?> искл анотация для исключения явного приведения типов
    @SuppressWarnings("unchecked")
    private Buffer getTuple(Cell atom, Supplier<ByteBuffer> value, AbstractType type) {
        List<ScalarBuffer> tupleBuffs = new ArrayList<>();
        // A dead tuple cell gives an empty TupleBuffer, not a tombstone marker.
        if (atom.isLive()) {
            for (ByteBuffer record : ((TupleType) type).split(value.get())) {
                tupleBuffs.add(new ScalarBuffer(record));
            }
        }
        return new  TupleBuffer(tupleBuffs.toArray(new ScalarBuffer[0]));
    }

    // AbstractType<?> искл анотация для исключения явного приведения типов
    @SuppressWarnings("unchecked")
    private Buffer getCollection(Pointer pointer, Cell cell, List<OnDiskAtom> atoms, AbstractType type) {
        // Map, list and set are the only kinds handled; any other kind throws.
        switch (((CollectionType) type).kind){
            case MAP:
                return getMapCollection(pointer, cell, atoms, type);
            case LIST:
                return getListCollection(pointer, cell, atoms, type);
            case SET:
                return getSetCollection(pointer, cell, atoms, type);
            default:
                throw new UnsupportedOperationException("exception");
        }
    }

    /**
     * A frozen collection is one cell that holds the whole collection: its elements (for a map,
     * each key followed by its value) are split from that value; a deleted one has no value.
     * Its element types are frozen too, though 2.x reads them from the schema without that mark.
     */
    @SuppressWarnings("unchecked")
    private Buffer getFrozenCollection(Pointer pointer, Cell cell, List<OnDiskAtom> cells, Supplier<ByteBuffer> value, AbstractType type) {
        if (!cell.isLive()) {
            return CellStatus.TOMBSTOUN.getByteBuffer();
        }
        CollectionType collection = (CollectionType) type;
        boolean isMap = collection.kind == CollectionType.Kind.MAP;
        // Set elements use the name comparator, list and map values the value comparator; map keys
        // are kept as raw scalars.
        AbstractType elementType = collection.kind == CollectionType.Kind.SET ? collection.nameComparator() : collection.valueComparator();
        List<Buffer> keys = new ArrayList<>();
        List<Buffer> elements = new ArrayList<>();
        // A duplicate, so reading moves only this copy's position, not the cell value's.
        ByteBuffer input = value.get().duplicate();
        // The serialized form uses protocol version 3 layout, with 4-byte element counts and
        // lengths.
        int size = CollectionSerializer.readCollectionSize(input, Server.VERSION_3);
        for (int i = 0; i < size; i++) {
            if (isMap) {
                keys.add(new ScalarBuffer(CollectionSerializer.readValue(input, Server.VERSION_3)));
            }
            ByteBuffer element = CollectionSerializer.readValue(input, Server.VERSION_3);
            // The pointer is not moved, so nested calls check the liveness of this same cell and
            // read only the captured element.
            elements.add(getBuffer(elementType.freeze(), pointer, cells, () -> element));
        }
        Buffer[] values = elements.toArray(new Buffer[0]);
        return isMap ? new MapBuffer(keys.toArray(new Buffer[0]), values) : new SequenceBuffer(values);
    }

    // AbstractType<?> искл анотация для исключения явного приведения типов
    @SuppressWarnings("unchecked")
    private Buffer getSetCollection(Pointer point, Cell cell, List<OnDiskAtom> atoms, AbstractType type) {
        List<Buffer> participant = new ArrayList<>();
        // Consecutive cells with this column name are the set's elements; each element is held in
        // the cell name, not its value.
        ColumnIdentifier name = cell.name().cql3ColumnName(metadata);
        while (point.cursor < atoms.size()) {
            Cell temp = (Cell) atoms.get(point.cursor);
            if (name.equals(temp.name().cql3ColumnName(metadata))) {
                Supplier<ByteBuffer> valueProcessor = () -> temp.name().collectionElement();
                participant.add(getBuffer(((SetType) type).nameComparator(), point, atoms, valueProcessor));
                point.cursor++;
            } else {
                // Steps back onto the last consumed cell, so the caller's cursor increment lands
                // on the first cell of the next column.
                point.decrement();
                break;
            }
        }
        return new SequenceBuffer(participant.toArray(new Buffer[0]));
    }

    // AbstractType<?> искл анотация для исключения явного приведения типов
    @SuppressWarnings("unchecked")
    private Buffer getListCollection(Pointer point, Cell cell, List<OnDiskAtom> atoms, AbstractType type) {
        List<Buffer> participant = new ArrayList<>();
        // Consecutive cells with this column name are the list's elements, read from cell values
        // in stored order; the position part of the cell name is not kept.
        ColumnIdentifier name = cell.name().cql3ColumnName(metadata);
        while (point.cursor < atoms.size()) {
            Cell temp = (Cell) atoms.get(point.cursor);
            if (name.equals(temp.name().cql3ColumnName(metadata))) {
                Supplier<ByteBuffer> valueProcessor = temp::value;
                participant.add(getBuffer(((ListType) type).valueComparator(), point, atoms, valueProcessor));
                point.cursor++;
            } else {
                // Steps back so the caller's increment lands on the next column's first cell.
                point.decrement();
                break;
            }
        }
        return new SequenceBuffer(participant.toArray(new Buffer[0]));
    }

    // AbstractType<?> искл анотация для исключения явного приведения типов
    @SuppressWarnings("unchecked")
    private Buffer getMapCollection(Pointer point, Cell cell, List<OnDiskAtom> atoms, AbstractType type) {
        List<Buffer> keys = new ArrayList<>();
        List<Buffer> values = new ArrayList<>();
        // Each cell of this column is one entry: its key comes from the cell name, its value from
        // the cell value decoded with the map's value type.
        ColumnIdentifier name = cell.name().cql3ColumnName(metadata);
        while (point.cursor < atoms.size()){
            Cell temp = (Cell) atoms.get(point.cursor);
            if (name.equals(temp.name().cql3ColumnName(metadata))){
                keys.add(new ScalarBuffer(temp.name().collectionElement()));
                values.add(getBuffer(((CollectionType)type).valueComparator(), point, atoms));
                point.cursor++;
            } else {
                // Steps back so the caller's increment lands on the next column's first cell.
                point.decrement();
                break;
            }
        }
        return new MapBuffer(keys.toArray(new Buffer[0]),values.toArray(new Buffer[0]));
    }

    // AbstractType<?> искл анотация для исключения явного приведения типов
    @SuppressWarnings("unchecked")
    private Buffer getUDT(Pointer pointer, List<OnDiskAtom> cells, Supplier<ByteBuffer> value, AbstractType type) {
        // A deleted UDT has no value to split, as a deleted frozen collection.
        if (!((Cell) cells.get(pointer.cursor)).isLive()) {
            return CellStatus.TOMBSTOUN.getByteBuffer();
        }
        List<Buffer> udtFields = new ArrayList<>();
        // The UDT value is split into one buffer per field, in field order, so record i is decoded
        // with field type i.
        ByteBuffer[] records = ((UserType)type).split(value.get());
        for (int i = 0; i < records.length; i++) {
            ByteBuffer record = records[i];
            Buffer buffer;
            // A null field in the split UDT value is written as a tombstone marker; the field types
            // are frozen, as in a frozen collection.
            if (record == null) buffer = CellStatus.TOMBSTOUN.getByteBuffer();
            else buffer = getBuffer(((UserType)type).fieldType(i).freeze(), pointer, cells, () -> record);
            udtFields.add(buffer);
        }
        return new UDTBuffer(udtFields.toArray(new Buffer[0]));
    }

    private Buffer getScalar(Cell cell, Supplier<ByteBuffer> value) {
        // A dead scalar cell becomes the NULL marker, while dead UDTs and frozen collections
        // become the tombstone marker.
        if(!cell.isLive()) return CellStatus.NULL.getByteBuffer();
        return new ScalarBuffer(value.get());
    }

    /**
     * cursor indexes the row's cell list and phase indexes the matching type or name list; one
     * Pointer is shared by nested getBuffer calls, which advance it for multi-cell collections.
     */
    private class Pointer{
        private int cursor;
        private int phase;

        Pointer() {
            cursor = 0;
            phase = 0;
        }

        /**
         * Used by collection readers to stay on their last consumed cell.
         */
        void decrement() {
            cursor--;
        }
    }

    private void informAboutBegin(){
        Thread current = Thread.currentThread();
        // The thread takes the SSTable file name, which the begin and end traces log.
        current.setName(reader.getFilename());
        logger.SOURCE_DATA_PROVIDER.writeTrace("Start lazy collection loading [%s : %s]",
                current.getId(), current.getName());
    }

    private void informAboutEnd() {
        Thread current = Thread.currentThread();
        logger.SOURCE_DATA_PROVIDER.writeTrace("End lazy collection loading [%s:%s]",
                current.getId(), current.getName());
    }
}
