/*
 * Writes a table's full load as length-prefixed protobuf records into numbered files, under a load
 * directory named from the table id and the full-load start time. beginDataSetFrame prepares a
 * LOAD_START_OF_TABLE record once, and frame buffers one LOAD_DATA record per row.
 * commitDataSetFrame writes the pending start record and the buffered rows to one file, and
 * endDataSetFrame writes a LOAD_END_OF_TABLE record to a file of its own. Record ids come from
 * recordId, starting at 1, and file ids start one past the restorer's main data record id.
 * Metadata has to be bound before any of these calls except endDataSetFrame, which skips its work
 * without it.
 */
package com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.processor.terminal.DataTargetTerminal;
import com.amazon.sct.nosqlextractor.processor.terminal.Terminal;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage.TemporaryStorage;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.structure.Data;
import com.amazon.sct.nosqlextractor.structures.MementoDataCortege;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;
import com.amazon.sct.nosqlextractor.structures.dataset.DataSet;
import com.amazon.sct.nosqlextractor.structures.dataset.buffer.Buffer;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class DmsDataTerminal extends Terminal<DataSet> implements DataTargetTerminal {

    private final Data.data_record.Builder dataRecord = Data.data_record.newBuilder();
    /**
     * Start-of-table record built by beginDataSetFrame; it is held until the next commit puts it
     * at the front of that file.
     */
    private byte[] begin;
    private final ArrayList<byte[]> records = new ArrayList<>();
    /**
     * Bytes of the blocks built since the last reset; commitDataSetFrame sizes its buffer from it.
     */
    private int allocateSize = 0;

    private TableMetadata metadata;

    private MementoDataCortege cortege;
    private final AtomicLong recordId;
    private final AtomicLong fullLoadFileId;
    private String ip;

    public DmsDataTerminal(Context context, TemporaryStorage storage, ObjectInfo info) {
        super(context, storage, info);
        getLogger().TARGET_DATA_TERMINAL.writeDebug("DmsDataTerminal for [%s] was successful created", info);
        this.fullLoadFileId = new AtomicLong(
                context.getRestorer().getMainDataRecordID(info) + 1L);
        // Starts at 1 for every instance; beginDataSetFrame relies on this value to detect that
        // nothing has been framed yet.
        this.recordId = new AtomicLong(1L);
    }

    public void bindMetadata(TableMetadata metadata) {
        if (this.metadata == null) {
            this.metadata = metadata;
            getLogger().TARGET_DATA_TERMINAL.writeDebug("TableMetadata was binding with Data Terminal ");
        }
    }

    public void bindMemento(MementoDataCortege cortege) {
        this.cortege = cortege;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void beginDataSetFrame() {
        // This runs only while id 1 is unused, so a second call, or a call after frame, does
        // nothing; the first call takes id 1.
        if (recordId.get() != 1L) {
            return;
        }
        byte[] tempBegin = addSizeToMSGAndGet(
                Data.data_record_header.newBuilder().setRecordId(recordId.getAndIncrement())
                        .setSrcRecordId(0)
                        .setEventCounter(0).setTableId(metadata.getTableID()).setSegmentId(0).setBeginTimestamp(System.currentTimeMillis())
                        .setTimestamp(System.currentTimeMillis() + 2).setCommitTimestamp(0).setRecordFlags(0)
                        .setOperation(Data.operation_types.LOAD_START_OF_TABLE).setSelfCommit(false).setStreamPosition("")
                        .build().toByteArray());
        begin = tempBegin;
    }

    @Override
    public void frame(DataSet dataSet) {
        // Only one id is taken per frame call, so every row of this data set gets the same record
        // id, e.g. 2 for all rows of the first frame after beginDataSetFrame.
        dataRecord.setRecordId(recordId.getAndIncrement())
                .setSrcRecordId(0)
                .setEventCounter(0)
                .setTableId(metadata.getTableID())
                .setSegmentId(0)
                .setBeginTimestamp(0)
                .setTimestamp(0)
                .setCommitTimestamp(0)
                .setRecordFlags(0)
                .setOperation(Data.operation_types.LOAD_DATA)
                .setSelfCommit(false)
                .setStreamPosition("")
                .setMetadataVersion(metadata.getMetadataVersionID().intValue());

        // Each row becomes a record of its own, with the fields set above.
        for (Buffer[] row : dataSet.getSection()) {
            // Cloning keeps one row's ids and values from carrying over into the next row's
            // record.
            Data.data_record.Builder rowRecord = dataRecord.clone();
            for (int i = 0; i < dataSet.getDeep(); i++) {
                buildDataRecord(rowRecord, row[i], i);
            }
            records.add(addSizeToMSGAndGet(rowRecord.build().toByteArray()));
        }
        this.dataRecord.clear();
    }


    public void commitDataSetFrame() {
        // The size is taken from allocateSize, which counts the bytes of the pending start record
        // and the buffered rows built since the last reset.
        ByteBuffer buffer = ByteBuffer.allocate(allocateSize);
        allocateSize = 0;
        // The start record goes only into the first file committed after it was built, and is then
        // dropped.
        if (begin != null) {
            buffer.put(begin);
            begin = null;
        }
        for (byte[] temp : records) {
            buffer.put(temp);
        }
        putLine(buildSubPath(), buffer.array());
        records.clear();
    }

    @Override
    public void endDataSetFrame() {
        // With no bound metadata there is no table id, so no end record is written.
        if (metadata == null) {
            return;
        }
        byte[] tempEnd = addSizeToMSGAndGet(
                Data.data_record_header.newBuilder().setRecordId(recordId.getAndIncrement())
                        .setSrcRecordId(0)
                        .setEventCounter(0).setTableId(metadata.getTableID()).setSegmentId(0).setBeginTimestamp(0)
                        .setTimestamp(System.currentTimeMillis()).setCommitTimestamp(System.currentTimeMillis() + 2)
                        .setRecordFlags(0)
                        .setOperation(Data.operation_types.LOAD_END_OF_TABLE).setSelfCommit(false)
                        .setStreamPosition("").build().toByteArray());
        // The end record goes to a file of its own and takes the next file id.
        putLine(buildSubPath(), tempEnd);
    }


    /**
     * Uses the same 4-byte little-endian length prefix as DmsCDCTerminal; an IOException is logged
     * and rethrown as UnsupportedOperationException.
     */
    private byte[] addSizeToMSGAndGet(byte[] temp) {
        ByteBuffer tempStorage = ByteBuffer.allocate(temp.length + 4);
        try {
            CodedOutputStream stream = CodedOutputStream.newInstance(tempStorage);
            stream.writeSFixed32NoTag(temp.length);
            stream.writeLazy(temp, 0, temp.length);
            allocateSize += tempStorage.capacity();
            return tempStorage.array();
        } catch (IOException e) {
            getLogger().TARGET_DATA_TERMINAL.writeCriticalError(e);
            throw new UnsupportedOperationException("Can`t create message block");
        }

    }

    /**
     * Appends the column index and a copy of the cell bytes at matching positions, plus a 0 flag,
     * and sets the record flag to NO.
     */
    private void buildDataRecord(Data.data_record.Builder record, Buffer cell, int columnID) {
        record.addIds(columnID).addValues(ByteString.copyFrom(cell.getValue()))
                .setRecordFlags(Data.data_record_flags.NO.getNumber()).addFlags(0);
    }

    private String buildSubPath() {
        Long id = fullLoadFileId.getAndIncrement();
        // Example: table 5 with file id 3 gives "/streams/load00000005" followed by the start time
        // in 16 hex digits, then "/00000003.fcd".
        return String.format("/streams/load%08d%016x/%08d.fcd",
                metadata.getTableID(),
                metadata.getFullLoadStartTimestamp().getTimestampAtMicros(),
                id);
    }

    @Override
    public void close() throws Exception {
        // This overrides Terminal.close, so the storage stays open. The cortege is cleared after
        // it is registered, so a later close passes null to the caretaker.
        getContext().getCaretaker().register(cortege);
        cortege = null;
        allocateSize = 0;
        begin = null;
        records.clear();
    }
}
