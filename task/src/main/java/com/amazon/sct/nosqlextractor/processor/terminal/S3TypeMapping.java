/*
 * Groups Cassandra column types under target type names so each Cassandra type resolves to one
 * constant. getS3Type scans the constants in declaration order and returns the first one whose
 * list holds the wanted type. A type that no constant lists ends in an exception.
 */
package com.amazon.sct.nosqlextractor.processor.terminal;

import com.amazon.sct.nosqlextractor.processor.origin.DataType;

enum S3TypeMapping {
    BOOLEAN(DataType.CassandraType.BooleanType),
    DATE(DataType.CassandraType.SimpleDateType),
    TIME(DataType.CassandraType.TimeType),
    TIMESTAMP(DataType.CassandraType.TimestampType),
    LIST(DataType.CassandraType.ListType),
    MAP(DataType.CassandraType.MapType),
    SET(DataType.CassandraType.SetType),
    TUPLE(DataType.CassandraType.TupleType),
    FROZEN(DataType.CassandraType.UserType),
    /**
     * One constant can cover several Cassandra types; here the text, byte, address, UUID and
     * decimal types all resolve to STRING.
     */
    STRING(new DataType.CassandraType[] {
            DataType.CassandraType.BytesType,
            DataType.CassandraType.AsciiType,
            DataType.CassandraType.InetAddressType,
            DataType.CassandraType.TimeUUIDType,
            DataType.CassandraType.UUIDType,
            DataType.CassandraType.DecimalType,
            DataType.CassandraType.UTF8Type
    }),
    REAL4(DataType.CassandraType.FloatType),
    REAL8(DataType.CassandraType.DoubleType),
    INT1(DataType.CassandraType.ByteType),
    INT2(DataType.CassandraType.ShortType),
    INT4(DataType.CassandraType.Int32Type),
    INT8(new DataType.CassandraType[] {
            DataType.CassandraType.LongType,
            DataType.CassandraType.IntegerType,
            DataType.CassandraType.CounterColumnType
    })
    ;

    /**
     * Both constructors store an array, so the lookup treats single-type and multi-type constants
     * alike.
     */
    private final DataType.CassandraType[] definitions;
    S3TypeMapping(DataType.CassandraType definitions) {
        this.definitions = new DataType.CassandraType[] {definitions};
    }

    S3TypeMapping(DataType.CassandraType[] definitions) {
        this.definitions = definitions;
    }

    /**
     * For example, IntegerType resolves to INT8 and DecimalType to STRING; each Cassandra type is
     * listed under one constant here, so the first match is the only match.
     */
    static S3TypeMapping getS3Type(DataType type) {
        DataType.CassandraType wantedDefinition = type.getCassandraDataType();
        for (S3TypeMapping candidate : S3TypeMapping.values()) {
            for (DataType.CassandraType candidateType : candidate.definitions) {
                if (candidateType == wantedDefinition) {
                    return candidate;
                }
            }
        }
        // Unlisted types raise UnsupportedOperationException rather than returning null, so
        // callers get no fallback type.
        throw new UnsupportedOperationException("A c3-related type for " + wantedDefinition + " doesn't found!");
    }
}
