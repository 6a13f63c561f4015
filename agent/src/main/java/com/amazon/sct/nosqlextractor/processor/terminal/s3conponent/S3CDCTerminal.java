/*
 * Writes change-data-capture rows for one table as pipe-separated CSV files into temporary
 * storage. bindMetadata must run before frame, because the table metadata, statistics slave and
 * limitations processor it sets up are used for every row. setNodeIp and bindMemento supply the
 * path prefix and the memento that collects file ids. frame prefixes each row with its DML action,
 * table and keyspace, then either copies the cells directly or hands an oversized row to the
 * limitations processor, and buffers the line in the collector. Once the collector reaches the
 * configured CSV file size, its bytes become the next numbered file; close clears the collector,
 * so pending rows need commitCDCSetFrame first.
 */
package com.amazon.sct.nosqlextractor.processor.terminal.s3conponent;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.processor.origin.DataType;
import com.amazon.sct.nosqlextractor.processor.terminal.CDCTargetTerminal;
import com.amazon.sct.nosqlextractor.processor.terminal.Terminal;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage.TemporaryStorage;
import com.amazon.sct.nosqlextractor.statistics.TableStatisticSlave;
import com.amazon.sct.nosqlextractor.structures.BufferObject;
import com.amazon.sct.nosqlextractor.structures.CSVBufferWriter;
import com.amazon.sct.nosqlextractor.structures.CSVCollector;
import com.amazon.sct.nosqlextractor.structures.CellStatus;
import com.amazon.sct.nosqlextractor.structures.MementoDataCortege;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;
import com.amazon.sct.nosqlextractor.structures.dataset.DataSet;
import com.amazon.sct.nosqlextractor.structures.dataset.buffer.Buffer;
import com.amazon.sct.nosqlextractor.structures.dataset.buffer.BufferType;
import com.amazon.sct.nosqlextractor.structures.metadata.ColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class S3CDCTerminal extends Terminal<DataSet> implements CDCTargetTerminal {

    private final CSVBufferWriter processor;
    private final CSVCollector collector;
    private TableMetadata tableMetadata;
    private List<ColumnMetadata> columnsMetadata;
    /*sum of all column name sizes for record size limitations */
    private long columnsNamesSize = -1;
    private TableStatisticSlave statisticSlave;
    private String nodeIp;
    private StringBuilder bufferValue;
    private MementoDataCortege cortege;
    private S3DynamoDBLimitationsProcessor limitations;

    S3CDCTerminal(Context context, TemporaryStorage storage, ObjectInfo info) {
        super(context, storage, info);
        getLogger().TARGET_DATA_TERMINAL
                .writeInfo("S3CDCDataTerminal for [%s] was successful created", info);
        collector = new CSVCollector();
        // Uses '|' as the separator and passes (char) 0 for the two other character arguments.
        this.processor = new CSVBufferWriter(collector, '|', (char) 0, (char) 0);
        // A scratch builder reused by readData for every cell; it is emptied after each value.
        this.bufferValue = new StringBuilder();
    }

    /**
     * Only the first call takes effect; later calls return at once, so the column-name total and
     * the limitations processor are computed once per terminal.
     */
    public void bindMetadata(TableMetadata meta) {
        if (tableMetadata != null) {
            return;
        }
        this.tableMetadata = meta;
        this.columnsMetadata = meta.getColumns();
        statisticSlave = getContext().getStatistic()
                .getTableSlave(tableMetadata.getKeysSpaceName(), tableMetadata.getColumnFamily());
        for (ColumnMetadata column : columnsMetadata) {
            columnsNamesSize += column.getNameSize();
        }
        limitations = new S3DynamoDBLimitationsProcessor(getContext(),
                getStorage(), getInfo(), tableMetadata, columnsNamesSize);

        getLogger().TARGET_DATA_TERMINAL.writeTrace("TableMetadata was binding with CDC Terminal");
    }

    public void bindMemento(MementoDataCortege cortege) {
        this.cortege = cortege;
    }


    public void setNodeIp(String nodeIp) {
        this.nodeIp = nodeIp;
    }

    /**
     * Also called from frame whenever the collector is full; each call records the file size for
     * nodeIp in the statistics and writes under a fresh id from buildSubPath.
     */
    public void commitCDCSetFrame() {
        byte[] collection = collector.getCollection();
        statisticSlave.addToCreatedFiles(nodeIp, collection.length);
        putLine(buildSubPath(), collection);
    }


    @Override
    public void frame(DataSet set) {
        // Three leading slots hold the action, table and keyspace; the writer clears the line
        // after each row, so all three are set for every row.
        BufferObject[] line = new BufferObject[set.getDeep() + 3];

        for (int rowIndex = 0; rowIndex < set.getSize(); rowIndex++) {
            // The size check runs before the row is added, so a file can grow past the limit by at
            // most the rows written since the previous check.
            if (readyForCommit()) {
                commitCDCSetFrame();
            }

            line[0] = new BufferObject(null, set.getRowDmlAction()[rowIndex].toString());
            line[1] = new BufferObject(null, tableMetadata.getColumnFamily());
            line[2] = new BufferObject(null, tableMetadata.getKeysSpaceName());
            Buffer[] row = set.getSection()[rowIndex];

            if (allowableSize(set.getRowSize()[rowIndex])) {
                directRecord(line, row);
            } else {
                // Oversized rows are handed over together with the output line and the offset 3,
                // so the limitations processor fills cells after the three leading slots.
                limitations.linkedRecord(line, "cdc/external_record", 3, row).clear();
            }
            processor.writeNext(line, false);
        }
    }

    private void directRecord(BufferObject[] line, Buffer[] row) {
        int cdcRecordIndex = 3;
        // The cell at index k lands in line slot k + 3, after the action, table and keyspace
        // slots.
        for (int cellIndex = 0; cellIndex < row.length; ) {
            line[cdcRecordIndex] = readData(row, cellIndex++);
            cdcRecordIndex++;
        }
    }

    private boolean allowableSize(long dataSize) {
        /* whether the row data together with the column names fits the record size limit */
        return columnsNamesSize + dataSize <= 409600L;
    }

    /**
     * Despite its name, rowIndex is the cell index, and it selects the matching column metadata. A
     * tombstone cell becomes a null entry.
     */
    private BufferObject readData(Buffer[] row, int rowIndex) {
        if (row[rowIndex] == CellStatus.TOMBSTOUN.getByteBuffer()) {
            return null;
        } else {
            ColumnMetadata columnMetadata = tableMetadata.getColumns().get(rowIndex);
            bufferValue.append(row[rowIndex].getValueAsString(columnMetadata));
            DataType dataType = columnMetadata.getDataType();
            BufferObject result;
            if (row[rowIndex].getType() != BufferType.SCALAR) {
                result = new BufferObject(dataType, bufferValue.toString());
            } else {
                // Scalar values are wrapped in double quotes, so a scalar abc is written as "abc",
                // while non-scalar values are written unquoted.
                result = new BufferObject(dataType, bufferValue.insert(0, "\"").append("\"").toString());
            }
            // StringBuilder.delete clamps the end to the current length, so this empties the
            // scratch builder whatever length the value had.
            bufferValue.delete(0, Integer.MAX_VALUE);
            return result;
        }
    }


    private boolean readyForCommit() {
        return collector.size() >= getContext().getSettings().getCsv_file_size();
    }


    @Override
    public void close() throws Exception {
        // Clearing the collector drops any rows not yet committed, so commitCDCSetFrame has to run
        // before close.
        getContext().getCaretaker().register(cortege);
        cortege = null;
        collector.clear();
    }

    /**
     * Static, so every CDC terminal in the process draws from one sequence and no two CDC files
     * share an id.
     */
    private static AtomicInteger fileIDCounter = new AtomicInteger(1);

    private String buildSubPath() {
        Integer id = fileIDCounter.getAndIncrement();
        if (cortege != null) {
            cortege.addSubId(id);
        }
        // For example, id 42 for keyspace ks and table users gives
        // /{nodeIp}/ks/users/cdc/0000000042.csv, with the id zero-padded to ten digits.
        return String.format("/%s/%s/%s/cdc/%010d.csv",
                nodeIp, tableMetadata.getKeysSpaceName(), tableMetadata.getColumnFamily(), id);
    }
}
