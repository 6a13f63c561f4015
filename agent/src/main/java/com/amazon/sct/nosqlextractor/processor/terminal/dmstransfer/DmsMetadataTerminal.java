/*
 * Turns each table's metadata into a protobuf table definition and writes it as a binary metadata
 * file under /s_msgs, named after the table's full-load start timestamp. frame fills three
 * builders that are reused for every table. collectColumnDefinition adds a column definition for
 * each column and a primary key segment for each key column. frame then attaches the primary key
 * and the table settings, and pushToStorage serializes the result behind a short binary header and
 * writes it under a lock. Afterwards the builders are cleared for the next table and the metadata
 * is registered with the context's caretaker.
 */
package com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.processor.origin.DataType;
import com.amazon.sct.nosqlextractor.processor.terminal.MetadataTargetTerminal;
import com.amazon.sct.nosqlextractor.processor.terminal.Terminal;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage.TemporaryStorage;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.structure.Metadata;
import com.amazon.sct.nosqlextractor.services.Date;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;
import com.amazon.sct.nosqlextractor.structures.metadata.ColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DmsMetadataTerminal extends Terminal<TableMetadata> implements MetadataTargetTerminal {

    /**
     * Table, primary key and column builders are instance state shared between frame and
     * collectColumnDefinition; each is cleared after use, so every frame starts from an empty
     * definition.
     */
    private final Metadata.tabledef.Builder tableDef = Metadata.tabledef.newBuilder();
    private final Metadata.primary_key_def.Builder primaryKey = Metadata.primary_key_def.newBuilder();
    final private Metadata.column_def.Builder columnDef = Metadata.column_def.newBuilder();
    /**
     * Built once and appended as an extension both to the table definition and to every column
     * definition.
     */
    private final static Metadata.MetaDefExt NO_PERSISTENT
            = Metadata.MetaDefExt.newBuilder().setPersistent(false).build();
    /**
     * Static, so the lock in pushToStorage covers every instance of this terminal, not just one.
     */
    private final static Object SYNC = new Object();

    public DmsMetadataTerminal(Context context, TemporaryStorage storage, ObjectInfo info) {
        super(context, storage, info);
        getLogger().TARGET_DATA_TERMINAL
                .writeDebug("DmsMetadataTerminal for [%s] was successful created", info);
    }


    @Override
    public void frame(TableMetadata tm) {

        tableDef.setName(getInfo().getCf())
                .setOwner(getInfo().getKs())
                .setId(tm.getTableID())
                .setVersion(tm.getMetadataVersionID().intValue())
                .setComponentId("Cassandra-for-DynamoDB");

        /*
         * Set primitive column definitions
         */
        collectColumnDefinition(tableDef, tm.getColumns());

        /*
         * Set primary key definition
         */
        primaryKey
                .setName(tm.getKeysSpaceName() + "_" + tm.getColumnFamily() + "_PK")
                .setPkOrigin(Metadata.primary_key_origin_options.primary_key_origin_source_pk)
                .setIsClustered(false)
                .setTablespaceName(tm.getKeysSpaceName());
        // Must follow collectColumnDefinition, because that method adds the key segments to
        // primaryKey and setting a protobuf field from a builder takes a snapshot of it at this
        // moment.
        tableDef.setPrimaryKey(primaryKey);

        tableDef.addExt(NO_PERSISTENT);
        tableDef.setTableTablespace(tm.getKeysSpaceName());

        pushToStorage(tm);

        // Repeated fields such as columns, segments and ext append on every add, so without
        // clearing the previous table's columns and key segments would leak into the next
        // definition.
        tableDef.clear();
        primaryKey.clear();

        getContext().getCaretaker().register(tm);
    }

    private void pushToStorage(TableMetadata tm) {

        byte[] table = tableDef.build().toByteArray();
        // The 6 extra bytes hold the two single header bytes plus the four-byte tableDefID, so a
        // 100-byte definition yields a 106-byte buffer that is filled exactly.
        ByteBuffer tempStorage = ByteBuffer.allocate(table.length + 6);
        /*
         * Header: 0xFF, 55, then {0, 1, 0, 0}, followed by the serialized table definition
         */
        byte[] tableDefID = new byte[]{0, 1, 0, 0};
        tempStorage.put((byte) -1);
        tempStorage.put((byte) 55);
        tempStorage.put(tableDefID);
        tempStorage.put(table);

        // One writer at a time, each waiting a second before writing its metadata file
        synchronized (SYNC) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // array() returns the whole backing array, which here is exactly the header plus the
            // definition because the buffer was sized to fit.
            putLine(buildSubPath(tm.getFullLoadStartTimestamp()), tempStorage.array());
        }

    }


    private void collectColumnDefinition
            (Metadata.tabledef.Builder tableDef, List<ColumnMetadata> columns) {
        // Segment ids count key columns only and start at 1, while positions and column ids use
        // the zero-based column index. For example, with columns [a(pk), b, c(pk)], a gets
        // position 0 and id 1, c gets position 2 and id 2, and b is marked nullable.
        int id = 1;
        for (int i = 0; i < columns.size(); i++) {

            ColumnMetadata column = columns.get(i);

            columnDef
                    .setName(column.getName())
                    .setId(i)
                    .setOrigDbId(i)
                    .addExt(NO_PERSISTENT);

            DataType columnType = column.getDataType();
            columnDef
                    .setLength(columnType.getLength())
                    .setScale(columnType.getScale())
                    .setPrecision(columnType.getPrecision())
                    .setType(DMSDataMapping.getType(columnType).getDMSReplicationType())
                    .setOrigDbTypeName(columnType.getJavaDataType().getName());

            /*
             * Set PK data
             */
            if (column.getColumnsKind().isPrimaryKeyKind()) {
                columnDef.setIsPk(true);
                primaryKey.addSegments(Metadata.primary_key_segment.newBuilder()
                        .setName(column.getName())
                        .setPosition(i)
                        .setId(id++)
                        .build());
            } else {
                columnDef.setNullable(true);
            }

            tableDef.addColumns(columnDef.build());
            // Clearing resets the name, flags and ext list, so the next column does not inherit
            // isPk or nullable or collect duplicate extensions.
            columnDef.clear();
        }
    }

    private String buildSubPath(Date fullLoadStartTimestamp) {
        // The file name is the timestamp's string form, so tables with the same full-load start
        // timestamp map to the same path.
        return "/s_msgs/" + fullLoadStartTimestamp + ".mtd";
    }

    /**
     * Nothing is held between frames because the builders are cleared at the end of each frame.
     */
    @Override
    public void close() throws Exception {
    }
}
