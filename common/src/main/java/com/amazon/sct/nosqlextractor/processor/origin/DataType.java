/*
 * Describes how one Cassandra column type is decoded from a cell's raw bytes and turned into text
 * or JSON. Implementations supply the Java class, the CassandraType tag and deserialize, and the
 * defaults build on these. valToString and valToJsonElement both go through the private decode,
 * which hands deserialize a duplicate of the buffer and rewraps runtime failures with the column
 * name.
 */
package com.amazon.sct.nosqlextractor.processor.origin;

import com.amazon.sct.nosqlextractor.processor.origin.ecxeption.DeserializeException;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Binds a Cassandra marshal type to its Java class, its CassandraType tag and a decoder.
 */
public interface DataType {

    /**
     * One constant per simple name of a Cassandra marshal class.
     */
    enum CassandraType {
        AsciiType, BooleanType, BytesType, ByteType, CounterColumnType, DecimalType, DoubleType,
        FloatType, InetAddressType, Int32Type, IntegerType, ListType, LongType, MapType, SetType,
        ShortType, SimpleDateType, TimeType, TimestampType, TimeUUIDType, TupleType, UserType,
        UTF8Type, UUIDType
    }

    Class getJavaDataType();

    CassandraType getCassandraDataType();

    /**
     * Called by decode with a duplicate of the cell buffer, so an implementation may move its
     * position without changing the caller's buffer.
     */
    Object deserialize(ByteBuffer in) throws DeserializeException;

    /**
     * Length, scale and precision default to 0 for types that carry none of them.
     */
    default int getLength() {
        return 0;
    }

    default int getScale() {
        return 0;
    }

    default int getPrecision() {
        return 0;
    }

    default boolean printAsNumeric() {
        return false;
    }

    default void setAbstractType(Object abstractType) {
    }

    default boolean isBigDecimal() {
        return getJavaDataType() == BigDecimal.class;
    }

    default String valToString(ByteBuffer value, String columnName) {
        Object result = decode(value, columnName);
        return result == null ? null : result.toString();
    }

    default JsonElement valToJsonElement(ByteBuffer value, String columnName) {
        Object result = decode(value, columnName);
        if (result == null) {
            return JsonNull.INSTANCE;
        } else if (result instanceof Number) {
            return new JsonPrimitive((Number) result);
        } else if (result instanceof Boolean) {
            return new JsonPrimitive((Boolean) result);
        }
        return new JsonPrimitive(result.toString());
    }

    /**
     * The value of the cell; an address is given as its text, for example "10.0.0.5".
     */
    private Object decode(ByteBuffer value, String columnName) {
        if (value == null) {
            return null;
        }
        try {
            Object result = deserialize(value.duplicate());
            if (result instanceof InetAddress) {
                return ((InetAddress) result).getHostAddress();
            }
            return result;
        } catch (RuntimeException e) {
            throw new DeserializeException("Can`t deserialize value of column " + columnName, e);
        }
    }
}
