/*
 * Turns data sets into length-prefixed protobuf records and writes them as numbered CDC stream
 * files through the temporary storage. prepearCDCChanel writes the channel's three header records
 * and startMigrateTableData writes a table-start record, each to a file of its own. frame then
 * buffers one data record per row, and commitCDCSetFrame joins the buffered records into one more
 * file. Every write takes the next id from cdcFileId, which starts one past the CDC record id that
 * the context's restorer holds for this object. bindMetadata has to come before frame, and close
 * hands the bound memento to the context's caretaker.
 */
package com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.processor.terminal.CDCTargetTerminal;
import com.amazon.sct.nosqlextractor.processor.terminal.Terminal;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage.TemporaryStorage;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.structure.Data;
import com.amazon.sct.nosqlextractor.services.Date;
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

public class DmsCDCTerminal extends Terminal<DataSet> implements CDCTargetTerminal {

    /**
     * Shared template: frame fills the common fields, clones it for each row and clears it
     * afterwards.
     */
    private final Data.data_record.Builder cdcRecord = Data.data_record.newBuilder();
    /**
     * Length-prefixed records waiting for commitCDCSetFrame; that method and close empty it.
     */
    private final ArrayList<byte[]> cdcRecords = new ArrayList<>();
    /**
     * Running byte count of every length-prefixed block built, header records included;
     * commitCDCSetFrame and close reset it.
     */
    private int allocateSize = 0;

    /**
     * Static, so a single lock is shared by every DmsCDCTerminal in the process.
     */
    private static final Object SYNC = new Object();

    private TableMetadata metadata;

    private MementoDataCortege cortege;
    /**
     * Next file number; each buildSubPath call takes one, so every putLine goes to a new file.
     */
    private final AtomicLong cdcFileId;
    private String nodeIp;

    public DmsCDCTerminal(Context context, TemporaryStorage storage, ObjectInfo info) {
        super(context, storage, info);
        getLogger().TARGET_DATA_TERMINAL.writeDebug("DmsDataTerminal for [%s] was successful created", info);
        // Example: a restorer value of 0 gives a first id of 1, the only value at which
        // prepearCDCChanel writes its header file.
        this.cdcFileId = new AtomicLong(
                context.getRestorer().getCDCDataRecordID(info) + 1L);
    }

    public void bindMetadata(TableMetadata metadata) {
        // The first metadata bound wins, and later calls are ignored.
        if (this.metadata != null) {
            return;
        }
        this.metadata = metadata;
        getLogger().TARGET_DATA_TERMINAL.writeDebug("TableMetadata was binding with Data Terminal ");
    }

    public void bindMemento(MementoDataCortege cortege) {
        this.cortege = cortege;
    }

    public void setNodeIp(String nodeIp) {
        this.nodeIp = nodeIp;
    }

    @Override
    public void frame(DataSet dataSet) {
        // Every row of this data set gets record id 0 and LOAD_DATA. Only the table id and the
        // metadata version come from the bound metadata, which must not be null here.
        cdcRecord.setRecordId(0)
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

        // Each row becomes a record of its own: the fields set above and the row's first getDeep()
        // cells; a row shorter than getDeep() throws.
        for (Buffer[] row : dataSet.getSection()) {
            // Cloning keeps one row's ids and values from carrying over into the next row's
            // record.
            Data.data_record.Builder rowRecord = cdcRecord.clone();
            for (int i = 0; i < dataSet.getDeep(); i++) {
                buildDataRecord(rowRecord, row[i], i);
            }
            cdcRecords.add(addSizeToMSGAndGet(rowRecord.build().toByteArray()));
        }
        // Clears the template for the next frame call.
        this.cdcRecord.clear();
    }


    public void commitCDCSetFrame() {
        // The buffer holds the pending records alone; allocateSize also counted the header records,
        // which are written to files of their own.
        ByteBuffer buffer = ByteBuffer.allocate(cdcRecords.stream().mapToInt(temp -> temp.length).sum());
        allocateSize = 0;
        for (byte[] temp : cdcRecords) {
            buffer.put(temp);
        }
        // The write happens even with nothing pending, which produces an empty file and uses up a
        // file id.
        putLine(buildSubPath(), buffer.array());
        cdcRecords.clear();
    }

    public void prepearCDCChanel() {

        // This record's stream position is the current time from Date.noteCurrentTime as text; the
        // other two records leave it empty and carry the current millisecond time instead.
        byte[] tempRemote = addSizeToMSGAndGet(
                Data.data_record_header.newBuilder().setRecordId(0).setSrcRecordId(0).setEventCounter(0)
                        .setTableId(0).setSegmentId(0).setBeginTimestamp(0).setTimestamp(0)
                        .setCommitTimestamp(0).setRecordFlags(0)
                        .setOperation(Data.operation_types.RELOAD_REMOTE_TASK).setSelfCommit(false)
                        .setTransactionId(ByteString.EMPTY).setStreamPosition(Date.noteCurrentTime().toString())
                        .build().toByteArray());

        byte[] tempRegular = addSizeToMSGAndGet(
                Data.data_record_header.newBuilder().setRecordId(0).setSrcRecordId(0).setEventCounter(0)
                        .setTableId(0).setSegmentId(0).setBeginTimestamp(0)
                        .setTimestamp(System.currentTimeMillis()).setCommitTimestamp(System.currentTimeMillis())
                        .setRecordFlags(0).setOperation(Data.operation_types.START_REGULAR).setSelfCommit(false)
                        .setTransactionId(ByteString.EMPTY).setStreamPosition("").build().toByteArray());

        byte[] tempInfo = addSizeToMSGAndGet(
                Data.data_record_header.newBuilder().setRecordId(0).setSrcRecordId(0).setEventCounter(0)
                        .setTableId(0).setSegmentId(0).setBeginTimestamp(0)
                        .setTimestamp(System.currentTimeMillis()).setCommitTimestamp(System.currentTimeMillis())
                        .setRecordFlags(0).setOperation(Data.operation_types.INSTANCE_INFO).setSelfCommit(false)
                        .setTransactionId(ByteString.EMPTY).setStreamPosition("").build().toByteArray());

        // Only the first CDC file receives the channel header records
        synchronized (SYNC) {
            // The id has moved past 1 once this terminal has written any file, or when the
            // restorer value was above 0; in either case the method returns without writing.
            if (this.cdcFileId.get() != 1L) {
                return;
            }
            // The three records go into one file in this order: remote-task, start-regular,
            // instance-info.
            putLine(buildSubPath(), ByteBuffer.allocate(
                    tempRemote.length
                            + tempRegular.length
                            + tempInfo.length)
                    .put(tempRemote)
                    .put(tempRegular)
                    .put(tempInfo)
                    .array());
        }
    }

    /**
     * Writes a START_LOAD_TABLE header for the given table id to a file of its own, which takes
     * one file id.
     */
    public void startMigrateTableData(int tableID) {
        byte[] tempBegin = addSizeToMSGAndGet(
                Data.data_record_header.newBuilder().setRecordId(0).setSrcRecordId(0).setEventCounter(0)
                        .setTableId(tableID).setSegmentId(0).setBeginTimestamp(0)
                        .setTimestamp(System.currentTimeMillis())
                        .setCommitTimestamp(System.currentTimeMillis()).setRecordFlags(0)
                        .setOperation(Data.operation_types.START_LOAD_TABLE).setSelfCommit(false)
                        .setTransactionId(ByteString.EMPTY).setStreamPosition("").build().toByteArray());
        putLine(buildSubPath(), tempBegin);
    }

    /**
     * Prefixes the message with its length as a 4-byte little-endian fixed32. For example, a
     * 10-byte message gives a 14-byte array that starts with 0A 00 00 00, and 14 is added to
     * allocateSize. An IOException is logged and rethrown as UnsupportedOperationException.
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
     * Appends the column index to ids and a copy of the cell bytes to values at matching
     * positions, plus a 0 flag; the record flag is set to NO again on every cell.
     */
    private void buildDataRecord(Data.data_record.Builder record, Buffer cell, int columnID) {
        record.addIds(columnID).addValues(ByteString.copyFrom(cell.getValue()))
                .setRecordFlags(Data.data_record_flags.NO.getNumber()).addFlags(0);
    }

    /**
     * Example: id 7 gives "/streams/cdc/00000007.fcd"; ids longer than 8 digits print in full.
     */
    private String buildSubPath() {
        Long id = cdcFileId.getAndIncrement();
        return String.format("/streams/cdc/%08d.fcd", id);
    }


    @Override
    public void close() throws Exception {
        // This overrides Terminal.close, so the storage is not closed here. The cortege is
        // registered as bound, or null if bindMemento was never called.
        getContext().getCaretaker().register(cortege);
        allocateSize = 0;
        cdcRecords.clear();
    }
}
