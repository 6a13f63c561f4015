/*
 * Checks that Release2DataTypes.getDataType maps each Cassandra marshal type to a DataType whose
 * valToString turns a value's serialized bytes into text. Every value is serialized by the type's
 * own decompose or fromString. Each assertion therefore covers the way from a Java value through
 * bytes to the printed form. The column name "column" is passed along each time.
 */
package com.amazon.sct.nosqlextractor.processor.origin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;

import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.db.marshal.AsciiType;
import org.apache.cassandra.db.marshal.BooleanType;
import org.apache.cassandra.db.marshal.ByteType;
import org.apache.cassandra.db.marshal.DateType;
import org.apache.cassandra.db.marshal.BytesType;
import org.apache.cassandra.db.marshal.DecimalType;
import org.apache.cassandra.db.marshal.DoubleType;
import org.apache.cassandra.db.marshal.FloatType;
import org.apache.cassandra.db.marshal.InetAddressType;
import org.apache.cassandra.db.marshal.Int32Type;
import org.apache.cassandra.db.marshal.IntegerType;
import org.apache.cassandra.db.marshal.LexicalUUIDType;
import org.apache.cassandra.db.marshal.LongType;
import org.apache.cassandra.db.marshal.ShortType;
import org.apache.cassandra.db.marshal.SimpleDateType;
import org.apache.cassandra.db.marshal.TimeType;
import org.apache.cassandra.db.marshal.TimeUUIDType;
import org.apache.cassandra.db.marshal.TimestampType;
import org.apache.cassandra.db.marshal.UTF8Type;
import org.apache.cassandra.db.marshal.UUIDType;
import org.junit.jupiter.api.Test;

class Release2DataTypesTest {

    /**
     * The type itself serializes the value, then the matching DataType prints it. The shared T
     * ties each value to its type, so a mismatched pair does not compile.
     */
    private static <T> String text(AbstractType<T> type, T value) {
        return Release2DataTypes.getDataType(type).valToString(type.decompose(value), "column");
    }

    @Test
    void scalarKindsBecomeText() throws Exception {
        assertEquals("5", text(Int32Type.instance, 5));
        assertEquals("7", text(LongType.instance, 7L));
        assertEquals("3", text(ShortType.instance, (short) 3));
        assertEquals("2", text(ByteType.instance, (byte) 2));
        // This value exceeds the long maximum of 9223372036854775807 and is printed in full, so
        // the varint is not narrowed.
        assertEquals("12345678901234567890", text(IntegerType.instance, new BigInteger("12345678901234567890")));
        assertEquals("1.25", text(DecimalType.instance, new BigDecimal("1.25")));
        assertEquals("1.5", text(DoubleType.instance, 1.5d));
        assertEquals("2.5", text(FloatType.instance, 2.5f));
        assertEquals("true", text(BooleanType.instance, true));
        assertEquals("text", text(UTF8Type.instance, "text"));
        assertEquals("ascii", text(AsciiType.instance, "ascii"));
        UUID uuid = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");
        assertEquals(uuid.toString(), text(UUIDType.instance, uuid));
        UUID timeUuid = UUID.fromString("50554d6e-29bb-11e5-b345-feff819cdc9f");
        assertEquals(timeUuid.toString(), text(TimeUUIDType.instance, timeUuid));
        // 1577934245000 ms is 1577836800 s (2020-01-01 UTC) plus 86400 + 3*3600 + 4*60 + 5 = 97445
        // s, that is 2020-01-02 03:04:05 UTC. It is printed with milliseconds and a +0000 offset.
        assertEquals("2020-01-02 03:04:05.000+0000", text(TimestampType.instance, new Date(1577934245000L)));
        assertEquals("127.0.0.1", text(InetAddressType.instance, InetAddress.getByName("127.0.0.1")));
        // Bytes 10 and 11 come out as lowercase hex "0a0b" with no prefix.
        assertEquals("0a0b", text(BytesType.instance, ByteBuffer.wrap(new byte[]{10, 11})));
    }

    @Test
    void dateAndTimeBecomeText() {
        // Both values are built from text with fromString. The date comes back as the same day.
        assertEquals("2020-01-02", Release2DataTypes.getDataType(SimpleDateType.instance)
                .valToString(SimpleDateType.instance.fromString("2020-01-02"), "column"));
        // The time is printed with nine fraction digits, down to nanoseconds.
        assertEquals("03:04:05.000000000", Release2DataTypes.getDataType(TimeType.instance)
                .valToString(TimeType.instance.fromString("03:04:05"), "column"));
    }

    @Test
    void typesWithoutConstantKeepTheirOwnSerializer() {
        DataType date = Release2DataTypes.getDataType(DateType.instance);
        DataType lexical = Release2DataTypes.getDataType(LexicalUUIDType.instance);
        UUID id = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");
        // Expected text is Date.toString, which depends on the JVM's default time zone, so the
        // check holds in whatever zone the test runs.
        assertEquals(new Date(0).toString(), date.valToString(DateType.instance.decompose(new Date(0)), "column"));
        assertEquals(id.toString(), lexical.valToString(LexicalUUIDType.instance.decompose(id), "column"));
    }
}
