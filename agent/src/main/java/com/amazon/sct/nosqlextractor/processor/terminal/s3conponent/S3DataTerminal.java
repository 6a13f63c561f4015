/*
 * Writes full-load rows for one table as pipe-separated CSV files into temporary storage.
 * bindMetadata has to run before frame, because it sets the table metadata, statistics slave and
 * limitations processor that every row uses. setIp supplies the path prefix and bindMemento the
 * memento that records each file id. For each row, frame either validates and copies the cells
 * directly or hands an oversized row to the limitations processor, clears the row in the data set
 * and buffers the line. When the collector reaches the configured CSV file size it is written as
 * the next numbered file; close clears the collector, so remaining rows need commitDataSetFrame
 * before it.
 */
package com.amazon.sct.nosqlextractor.processor.terminal.s3conponent;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.processor.origin.DataType;
import com.amazon.sct.nosqlextractor.processor.origin.ecxeption.DeserializeException;
import com.amazon.sct.nosqlextractor.processor.terminal.DataTargetTerminal;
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
import com.amazon.sct.nosqlextractor.structures.metadata.ColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class S3DataTerminal extends Terminal<DataSet> implements DataTargetTerminal {

    private final CSVBufferWriter processor;
    private final CSVCollector collector;
    private String ip;
    private TableMetadata tableMetadata;
    private List<ColumnMetadata> columnsMetadata;
    /*sum of all column name sizes for record size limitations*/
    private long columnsNamesSize = -1;
    private MementoDataCortege cortege;
    private S3DynamoDBLimitationsProcessor limitations;
    private TableStatisticSlave statisticSlave;

    S3DataTerminal(Context context, TemporaryStorage storage, ObjectInfo info) {
        super(context, storage, info);
        getLogger().TARGET_DATA_TERMINAL
                .writeDebug("S3DataTerminal for [%s] was successful created", info);
        collector = new CSVCollector();
        // Unlike the CDC terminal, this writer is created with only the '|' separator.
        this.processor = new CSVBufferWriter(collector, '|');
    }

    /**
     * Only the first call takes effect; later calls are ignored, so the name-size total is summed
     * once.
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

        getLogger().TARGET_DATA_TERMINAL.writeDebug("TableMetadata was binding with Data Terminal ");
    }

    public void bindMemento(MementoDataCortege cortege) {
        this.cortege = cortege;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public void frame(DataSet set) {
        // lineMap is sized to the data set depth and reused for every row.
        BufferObject[] lineMap = new BufferObject[set.getDeep()];

        for (int rowIndex = 0; rowIndex < set.getSize(); rowIndex++) {
            if (readyForCommit()) {
                commitDataSetFrame();
            }

            Buffer[] row = set.getSection()[rowIndex];

            if (allowableSize(set.getRowSize()[rowIndex])) {
                directRecord(lineMap, row);
            } else {
                limitations.linkedRecord(lineMap, ip, row).clear();
            }
            // The row is cleared once its values have been copied into lineMap or handed to the
            // limitations processor.
            set.clear(rowIndex);

            processor.writeNext(lineMap, true);
        }
    }

    /**
     * With column names totalling 1000 bytes, a 408600-byte row gives exactly 409600 and fits,
     * while one byte more sends the row to linkedRecord.
     */
    private boolean allowableSize(long dataSize) {
    /* whether the row data together with the column names fits the record size limit */
        return columnsNamesSize + dataSize <= 409600L;
    }

    private void directRecord(BufferObject[] line, Buffer[] row) {
        for (int i = 0; i < row.length; ) {
            ColumnMetadata columnMetadata = columnsMetadata.get(i);
            String value = getBufferValue(columnMetadata, row[i]);
            DataType dataType = columnMetadata.getDataType();
            // Each value is checked by the validator for its column's data type. A value that
            // fails is passed to takeOutValue together with its column index and the row, and the
            // cell is written as an empty string.
            if (S3toDynamoDataTypeValidator.getValidator(columnMetadata.getDataType())
                    .isValidToTransfer(value)) {
                line[i] = new BufferObject(dataType, value);
            } else {
                limitations.takeOutValue(value, ip, i, row);
                line[i] = new BufferObject(dataType, "");
            }
            i++;
        }
    }

    /**
     * Returns null for a tombstone cell, and also when deserialization fails, after logging a
     * critical error with the keyspace and table.
     */
    private String getBufferValue(ColumnMetadata columnMetadata, Buffer buffer) {
        String result = null;
        try {
            if (buffer != CellStatus.TOMBSTOUN.getByteBuffer()) {
                result = buffer.getValueAsString(columnMetadata);
            }
        } catch (DeserializeException e) {
            getLogger().TARGET_DATA_TERMINAL.writeCriticalError(
                    "%s %s %s", tableMetadata.getKeysSpaceName(), tableMetadata.getColumnFamily(), e);
        }
        return result;
    }

    private boolean readyForCommit() {
        return collector.size() >= getContext().getSettings().getCsv_file_size();
    }

    /**
     * Also called from frame whenever the collector is full; it records the file size under ip and
     * writes under the next id.
     */
    public void commitDataSetFrame() {
        byte[] collection = collector.getCollection();
        statisticSlave.addToCreatedFiles(ip, collection.length);
        putLine(buildSubPath(), collection);
    }

    /**
     * Per instance, so ids restart at 1 for each terminal; the ip, keyspace and table in the path
     * keep the file names apart.
     */
    private AtomicInteger fileIDCounter = new AtomicInteger(1);

    private String buildSubPath() {
        Integer id = fileIDCounter.getAndIncrement();
        if (cortege != null) {
            cortege.addSubId(id);
        }
        // For example, id 7 for keyspace ks and table users gives /{ip}/ks/users/0000000007.csv.
        return String.format("/%s/%s/%s/%010d.csv", ip,
                tableMetadata.getKeysSpaceName(), tableMetadata.getColumnFamily(), id);
    }

    @Override
    public void close() {
        getContext().getCaretaker().register(cortege);
        cortege = null;
        // Any rows still in the collector are dropped here, so commitDataSetFrame must be called
        // before close.
        collector.clear();
    }

}
