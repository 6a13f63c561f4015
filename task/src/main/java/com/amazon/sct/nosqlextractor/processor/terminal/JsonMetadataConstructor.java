/*
 * Maintains one JSON document describing extracted tables: a TableCount plus a Tables array of
 * names, paths, owners and typed columns. After every change the whole document is rewritten to
 * temporary storage at a fixed sub-path. init() either starts an empty document or resumes the one
 * the restorer kept, and both constructors write it at once. addMetadata appends one table and
 * maps each column's data type through S3TypeMapping to a ColumnType, adding CollectionSubTypes
 * for collection types. The counter and the document object are shared between calls.
 */
package com.amazon.sct.nosqlextractor.processor.terminal;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.processor.origin.DataType;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage.TemporaryStorage;
import com.amazon.sct.nosqlextractor.structures.ColumnKind;
import com.amazon.sct.nosqlextractor.structures.metadata.ColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.MapColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.SequenceColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.TupleColumnMetadata;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class JsonMetadataConstructor
{
    private TemporaryStorage storage;
    private static final String SUB_PATH = "/Defining-External-Tables.json";
    /**
     * Holds the next TableCount value. It is 1 after the first constructor and n + 1 after n added
     * tables, so the written TableCount equals the number of tables appended.
     */
    private AtomicInteger counter;
    private JsonObject externalTableDefinition;

    private JsonMetadataConstructor(Context context)
    {
        storage = context.getStorage();
        counter = new AtomicInteger(0);
        externalTableDefinition = new JsonObject();
        // Writes 0 and moves the counter to 1, so the first added table writes TableCount 1.
        externalTableDefinition.addProperty("TableCount", counter.getAndIncrement());
        externalTableDefinition.add("Tables", new JsonArray());
        writeJson(externalTableDefinition);
    }

    private JsonMetadataConstructor(Context context, AtomicInteger counter, JsonObject externalTableDefinition)
    {
        storage = context.getStorage();
        this.counter = counter;
        this.externalTableDefinition = externalTableDefinition;
        // Rewrites the restored document unchanged, so storage holds it again before any new table
        // is appended.
        writeJson(externalTableDefinition);
    }

    private void writeJson(JsonObject externalTableDefinition)
    {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // The output is pretty-printed and turned into bytes with the platform default charset.
        // The whole document goes to storage each time, not just the new table.
        storage.apply(SUB_PATH, gson.toJson(externalTableDefinition).getBytes());
    }

    public synchronized static JsonMetadataConstructor init(Context context)
    {
        JsonObject metadata = context.getRestorer().getMetadataJsonStorage();
        if (metadata == null) {
            return new JsonMetadataConstructor(context);
        }
        // The counter resumes one past the stored TableCount, as it stands after each write, so the
        // next added table writes the count with it.
        return new JsonMetadataConstructor(context, new AtomicInteger(metadata.get("TableCount").getAsInt() + 1), metadata);
    }

    public synchronized void addMetadata(TableMetadata tm)
    {
        // The lock on this instance serializes appends, so the array, the count and each write
        // stay in step.
        addMeta(tm);
    }

    private void addMeta(TableMetadata tm)
    {
        JsonObject table = new JsonObject();
        table.addProperty("TableName", tm.getColumnFamily());
        // The path is the keyspace, the table and a trailing slash; for example, keyspace ks and
        // table users give ks/users/.
        table.addProperty("TablePath", tm.getKeysSpaceName() + "/" + tm.getColumnFamily() + "/");
        table.addProperty("TableOwner", tm.getKeysSpaceName());
        JsonArray columns = getColumn(tm.getColumns());
        table.add("TableColumns", columns);
        table.addProperty("TableColumnsTotal", columns.size());

        externalTableDefinition.getAsJsonArray("Tables").add(table);
        externalTableDefinition.addProperty("TableCount", counter.getAndIncrement());
        writeJson(externalTableDefinition);
    }

    private JsonArray getColumn(List<ColumnMetadata> columns)
    {
        JsonArray result = new JsonArray(columns.size());
        for (ColumnMetadata column : columns) {
            JsonObject columnRecord = new JsonObject();
            DataType type = column.getDataType();
            columnRecord.addProperty("ColumnName", column.getName());
            // FROZEN columns are declared as MAP. addFrozenSubType gives them two STRING
            // sub-types, and addMapSubType skips them because their mapping is FROZEN, not MAP.
            if (S3TypeMapping.getS3Type(type) != S3TypeMapping.FROZEN) {
                columnRecord.addProperty("ColumnType", S3TypeMapping.getS3Type(type).name());
            } else {
                columnRecord.addProperty("ColumnType", S3TypeMapping.MAP.name());
            }
            // The four helpers each test a different mapping (LIST or SET, MAP, TUPLE, FROZEN), so
            // at most one adds CollectionSubTypes for a column.
            addSequenceSubType(columnRecord, type, column);
            addMapSubType(columnRecord, type, column);
            addTupleSubType(columnRecord, type, column);
            addFrozenSubType(columnRecord, type, column);
            if (isNeedAddLength(type)) {
                columnRecord.addProperty("ColumnLength", type.getLength());
            }
            // Only partition key columns get these two keys, written as the strings "true" and
            // "false"; other columns omit both.
            if (column.getColumnsKind() == ColumnKind.PARTITION_KEY) {
                columnRecord.addProperty("ColumnIsPk", "true");
                columnRecord.addProperty("ColumnNullable", "false");
            }
            result.add(columnRecord);
        }
        // Checked only when assertions are enabled. Otherwise an empty column list yields an empty
        // TableColumns array and TableColumnsTotal 0.
        assert result.size() > 0;
        return result;
    }

    private void addSequenceSubType(JsonObject columnRecord, DataType type, ColumnMetadata column)
    {
        S3TypeMapping s3Type = S3TypeMapping.getS3Type(type);
        if (isSequenceDataType(s3Type)) {
            // For LIST or SET the column must be a SequenceColumnMetadata, or the cast throws
            // ClassCastException. The array holds the single element type.
            DataType dataType = ((SequenceColumnMetadata) column).getGenericType().getDataType();
            JsonArray jsonArray = new JsonArray();
            S3TypeMapping fieldType = S3TypeMapping.getS3Type(dataType);
            if (isBooleanSet(s3Type, fieldType)) {
                //a set of booleans is declared with a string element type
                jsonArray.add(S3TypeMapping.STRING.name());
            } else {
                jsonArray.add(fieldType.name());
            }
            columnRecord.add("CollectionSubTypes", jsonArray);
        }
    }

    private boolean isSequenceDataType(S3TypeMapping s3Type)
    {
        return s3Type == S3TypeMapping.LIST || s3Type == S3TypeMapping.SET;
    }

    private boolean isBooleanSet(S3TypeMapping s3Type, S3TypeMapping fieldType)
    {
        return s3Type == S3TypeMapping.SET && fieldType == S3TypeMapping.BOOLEAN;
    }

    private void addMapSubType(JsonObject columnRecord, DataType type, ColumnMetadata column)
    {
        if (S3TypeMapping.getS3Type(type) == S3TypeMapping.MAP) {
            DataType columnKeyType = ((MapColumnMetadata) column).getKeyType().getDataType();
            DataType columnValueType = ((MapColumnMetadata) column).getValueType()
                .getDataType();
            JsonArray jsonArray = new JsonArray();
            // Order matters: the key type's S3 name comes first, then the value type's.
            jsonArray.add(S3TypeMapping.getS3Type(columnKeyType).name());
            jsonArray.add(S3TypeMapping.getS3Type(columnValueType).name());
            columnRecord.add("CollectionSubTypes", jsonArray);
        }
    }

    private void addTupleSubType(JsonObject columnRecord, DataType type, ColumnMetadata column)
    {
        if (S3TypeMapping.getS3Type(type) == S3TypeMapping.TUPLE) {
            ColumnMetadata[] tupleTypes = ((TupleColumnMetadata) column).getTupleTypes();
            JsonArray jsonArray = new JsonArray();
            // One entry per tuple component, in the order getTupleTypes returns them.
            for (ColumnMetadata columnMeta : tupleTypes) {
                jsonArray.add(S3TypeMapping.getS3Type(columnMeta.getDataType()).name());
            }
            columnRecord.add("CollectionSubTypes", jsonArray);
        }
    }

    private void addFrozenSubType(JsonObject columnRecord, DataType type, ColumnMetadata column)
    {
        if (S3TypeMapping.getS3Type(type) == S3TypeMapping.FROZEN) {
            JsonArray jsonArray = new JsonArray();
            // Frozen columns always get a STRING key and STRING value pair, whatever the frozen
            // type contains.
            jsonArray.add(S3TypeMapping.STRING.name());
            jsonArray.add(S3TypeMapping.STRING.name());
            columnRecord.add("CollectionSubTypes", jsonArray);
        }
    }

    private boolean isNeedAddLength(DataType type)
    {
        // Only these five Cassandra types carry a ColumnLength, taken from type.getLength(); all
        // others omit it.
        switch (type.getCassandraDataType()) {
            case AsciiType:
            case InetAddressType:
            case TimeUUIDType:
            case UUIDType:
            case UTF8Type: return true;
            default: return false;
        }
    }
}
