/*
 * Keeps each row within a 400 KB budget, measured as columnsNamesSize plus the summed cell sizes.
 * Cells are visited from smallest to largest, and once the budget is exceeded each later cell is
 * written out with the row's primary-key values as a '|'-separated CSV line through putLine, and
 * its slot in the output row is left null. Cells kept in the row but rejected by
 * S3toDynamoDataTypeValidator are also moved out, and their slot becomes an empty string.
 * currentRowSize and remainder carry over between linkedRecord calls until clear() runs, so
 * callers reset them between rows. The single collector is emptied after every external write.
 */
package com.amazon.sct.nosqlextractor.processor.terminal.s3conponent;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.processor.origin.DataType;
import com.amazon.sct.nosqlextractor.processor.origin.ecxeption.DeserializeException;
import com.amazon.sct.nosqlextractor.processor.terminal.Terminal;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage.TemporaryStorage;
import com.amazon.sct.nosqlextractor.structures.BufferObject;
import com.amazon.sct.nosqlextractor.structures.CSVBufferWriter;
import com.amazon.sct.nosqlextractor.structures.CSVCollector;
import com.amazon.sct.nosqlextractor.structures.CellStatus;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;
import com.amazon.sct.nosqlextractor.structures.dataset.DataSet;
import com.amazon.sct.nosqlextractor.structures.dataset.buffer.Buffer;
import com.amazon.sct.nosqlextractor.structures.metadata.ColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

class S3DynamoDBLimitationsProcessor extends Terminal<DataSet> {
    /**
     * Formats BufferObject lines as '|'-delimited CSV into collector, whose content is then handed
     * to putLine.
     */
    private final CSVBufferWriter processor;
    private final CSVCollector collector;
    private TableMetadata tableMetadata;
    private List<ColumnMetadata> columnsMetadata;
    /**
     * A fixed cost added to the data size in every allowableSize check.
     */
    private long columnsNamesSize;

    S3DynamoDBLimitationsProcessor(Context context, TemporaryStorage storage,
                                   ObjectInfo info, TableMetadata metadata, long columnsNamesSize) {
        super(context, storage, info);
        collector = new CSVCollector();
        processor = new CSVBufferWriter(collector, '|');
        this.tableMetadata = metadata;
        this.columnsMetadata = metadata.getColumns();
        this.columnsNamesSize = columnsNamesSize;
    }

    /**
     * Sum of the sizes of cells visited since the last clear(), across all linkedRecord calls.
     */
    private long currentRowSize = 0;
    /**
     * Once set it stays true until clear(), so every cell visited after the first oversize one is
     * moved out.
     */
    private boolean remainder = false;

    /**
     * Starts at the first column and writes under the "external_record" postfix.
     */
    S3DynamoDBLimitationsProcessor linkedRecord(BufferObject[] buf, String pathPrefix, Buffer[] bufferRow) {
        return linkedRecord(buf, pathPrefix, 0, bufferRow);
    }

    S3DynamoDBLimitationsProcessor linkedRecord(BufferObject[] buf, String pathPrefix, int indentation, Buffer[] bufferRow) {
        return linkedRecord(buf, pathPrefix, "external_record", indentation, bufferRow);
    }

    S3DynamoDBLimitationsProcessor linkedRecord(BufferObject[] buf,
                                                String pathPrefix, String pathPostfix, int indentation, Buffer[] bufferRow) {
        // keysBorder is the index just past the key values, where a moved cell's value is inserted
        // and later removed.
        List<String> recordPrimaryValues = getClusterPartKeysValue(bufferRow);
        int keysBorder = recordPrimaryValues.size();

        // For example, keys ["a", "b"] give "-a-b", which is appended to the column name to form
        // the file name.
        String recordIdent = getExternalFileNamePostfix(recordPrimaryValues);

        // Cells are visited from smallest to largest; once the row exceeds the size limit,
        // every remaining value is moved to an external file.
        for (SortedBufferContainer row : getSortedRow(indentation, bufferRow)) {
            ColumnMetadata metadata = columnsMetadata.get(row.bufferIndex);
            String value = null;

            // The size is added before the check, so the cell that crosses the limit is itself
            // moved out, and the |= keeps the flag set afterwards.
            remainder |= !allowableSize(currentRowSize += row.buffer.getSize());
            if (remainder) {
                // The external line is the key values followed by the cell value, for example
                // "k1|v" for one key k1 and value v.
                recordPrimaryValues.add(keysBorder, getBufferValue(metadata, row.buffer));
                // Every field on the line, key values included, is given the moved column's data
                // type.
                BufferObject[] externalLine = toBufferObjectArr(recordPrimaryValues.toArray(new String[0]), metadata);
                processor.writeNext(externalLine, true);

                String subPath = buildSubPath(pathPrefix, pathPostfix, metadata.getName() + recordIdent);
                putLine(subPath, collector.getCollection());
                writeMSGtoLog(tableMetadata, metadata, subPath);

                collector.clear();
                // Removes the inserted value so the next moved cell starts from the same key list.
                recordPrimaryValues.remove(keysBorder);
            } else {
                value = getBufferValue(metadata, row.buffer);
                // For example, a 40-character DECIMAL string fails the check, is written to its
                // own file, and the row keeps an empty string instead.
                if (!S3toDynamoDataTypeValidator.getValidator(metadata.getDataType()).isValidToTransfer(value)) {
                    // row.bufferIndex is passed as the column index parameter named indentation.
                    takeOutValue(value, pathPrefix, row.bufferIndex, bufferRow);
                    value = "";
                }
            }
            // value stays null when the cell was moved for size, so the row slot is null rather
            // than empty.
            buf[row.bufferIndex] = new BufferObject(metadata.getDataType(), value);
        }
        return this;
    }

    private BufferObject[] toBufferObjectArr(String[] strings, ColumnMetadata metadata) {
        BufferObject[] result = new BufferObject[strings.length];
        DataType dataType = metadata.getDataType();
        for (int i = 0; i < strings.length; i++) {
            result[i] = new BufferObject(dataType, strings[i]);
        }
        return result;
    }

    void takeOutValue(String value, String pathPrefix, int indentation,
                      Buffer[] bufferRow
    ) {
        takeOutValue(value, pathPrefix, "external_record", indentation, bufferRow);
    }

    /**
     * Writes one external line of key values followed by value, for the column at position
     * indentation; synchronized because collector is shared and cleared after the write.
     */
    synchronized void takeOutValue(String value, String pathPrefix, String pathPostfix, int indentation, Buffer[] bufferRow) {
        List<String> recordPrimaryValues = getClusterPartKeysValue(bufferRow);

        String recordIdent = getExternalFileNamePostfix(recordPrimaryValues);

        recordPrimaryValues.add(value);

        ColumnMetadata metadata = columnsMetadata.get(indentation);
        BufferObject[] externalLine = toBufferObjectArr(recordPrimaryValues.toArray(new String[0]), metadata);
        processor.writeNext(externalLine, true);

        String subPath = buildSubPath(pathPrefix, pathPostfix, metadata.getName() + recordIdent);
        putLine(subPath, collector.getCollection());
        writeMSGtoLog(tableMetadata, metadata, subPath);

        collector.clear();
    }

    private void writeMSGtoLog(TableMetadata tableMetadata, ColumnMetadata columnMetadata, String subPath) {
        getLogger().TASK.writeWarning("Warning! The [%s][%s] table exceeds the size of 400 KB - " +
                        "the maximum allowable for DynamoDB.%nThe value for column [%s] is moved to the file [%s].",
                tableMetadata.getKeysSpaceName(), tableMetadata.getColumnFamily(), columnMetadata.getName(), subPath);
    }

    /**
     * An empty key list yields just "-", because the prefix is still applied.
     */
    private String getExternalFileNamePostfix(List<String> recordPrimaryValues) {
        return recordPrimaryValues.stream().collect(Collectors.joining("-", "-", ""));
    }

    /**
     * Resets the size budget, and must be called before the next row is processed.
     */
    void clear() {
        currentRowSize = 0;
        remainder = false;
    }

    /**
     * The limit is 409600; with columnsNamesSize 100, a dataSize of 409500 passes and 409501
     * fails.
     */
    private boolean allowableSize(long dataSize) {
        return columnsNamesSize + dataSize <= 400 * 1024;
    }


    /**
     * Stops at the first column that is not a primary key, so only the leading run of key columns
     * is collected, read from the same positions in the row.
     */
    private List<String> getClusterPartKeysValue(Buffer[] row) {
        List<String> result = new ArrayList<>(2);

        for (int i = 0; i < columnsMetadata.size(); i++) {
            ColumnMetadata column = columnsMetadata.get(i);
            if (!column.getColumnsKind().isPrimaryKeyKind()) {
                break;
            }
            result.add(getBufferValue(column, row[i]));
        }

        return result;
    }

    /**
     * Returns null for the tombstone marker, which is compared by reference, or after logging a
     * critical error when deserialization fails.
     */
    private String getBufferValue(ColumnMetadata columnMetadata, Buffer buffer) {
        String result = null;
        try {
            if (buffer != CellStatus.TOMBSTOUN.getByteBuffer()) {
                result = buffer.getValueAsString(columnMetadata);
            }
        } catch (DeserializeException e) {
            getLogger().TARGET_DATA_TERMINAL.writeCriticalError("%s %s %s",
                    tableMetadata.getKeysSpaceName(), tableMetadata.getColumnFamily(), e);
        }
        return result;
    }

    /**
     * For example prefix "p", keyspace "ks", family "cf", postfix "external_record" and filename
     * "col-a" give "/p/ks/cf/external_record/col-a.csv".
     */
    private String buildSubPath(String prefix, String postfix, String filename) {
        return "/" + prefix + "/" +
                tableMetadata.getKeysSpaceName() + "/" +
                tableMetadata.getColumnFamily() + "/" +
                postfix + "/" +
                filename + ".csv";
    }


    /**
     * Cells before indentation are skipped. List.sort is stable, so cells of equal size keep
     * column order.
     */
    private List<SortedBufferContainer> getSortedRow(int indentation,
                                                     Buffer[] row) {
        List<SortedBufferContainer> container = new ArrayList<>(row.length + 1);

        for (int i = indentation; i < row.length; i++) {
            container.add(new SortedBufferContainer(i, row[i]));
        }

        container.sort(SortedBufferContainer::compareTo);
        return container;
    }

    /**
     * Pairs a cell with its column index so the result can be written back to the right slot after
     * sorting. Ordering uses size, while equality and hashing use only the index.
     */
    private final class SortedBufferContainer implements Comparable<SortedBufferContainer> {
        private Integer bufferIndex;
        private Buffer buffer;

        private SortedBufferContainer(Integer bufferIndex, Buffer bufferValue) {
            this.bufferIndex = bufferIndex;
            this.buffer = bufferValue;
        }

        @Override
        public int compareTo(SortedBufferContainer comp) {
            return Integer.compare(buffer.getSize(), comp.buffer.getSize());
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            SortedBufferContainer that = (SortedBufferContainer) obj;
            return Objects.equals(bufferIndex, that.bufferIndex);
        }

        @Override
        public int hashCode() {
            return Objects.hash(bufferIndex);
        }
    }

}
