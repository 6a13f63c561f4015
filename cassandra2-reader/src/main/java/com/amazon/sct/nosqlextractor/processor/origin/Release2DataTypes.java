/*
 * Maps Cassandra marshal types to DataType entries. Each entry reports a Java class and a
 * CassandraType, and some also report a length or a numeric flag. Each entry also turns a raw cell
 * ByteBuffer into a value. getDataType picks an entry by the simple class name of the
 * AbstractType, and unwraps ReversedType first. Names outside its switch get a fresh
 * UnsupportedType, which reads values as text through that type's own serializer. Most constants
 * hand the buffer to a Cassandra serializer singleton kept in a per-constant field; BYTES, SIMPLE,
 * TIME and TIMESTAMP return text, and LIST, MAP and SET refuse to deserialize.
 */
package com.amazon.sct.nosqlextractor.processor.origin;

import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.processor.origin.ecxeption.DeserializeException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.db.marshal.CounterColumnType;
import org.apache.cassandra.db.marshal.ReversedType;
import org.apache.cassandra.db.marshal.TypeParser;
import org.apache.cassandra.serializers.AsciiSerializer;
import org.apache.cassandra.serializers.BooleanSerializer;
import org.apache.cassandra.serializers.ByteSerializer;
import org.apache.cassandra.serializers.BytesSerializer;
import org.apache.cassandra.serializers.CounterSerializer;
import org.apache.cassandra.serializers.DecimalSerializer;
import org.apache.cassandra.serializers.DoubleSerializer;
import org.apache.cassandra.serializers.FloatSerializer;
import org.apache.cassandra.serializers.InetAddressSerializer;
import org.apache.cassandra.serializers.Int32Serializer;
import org.apache.cassandra.serializers.IntegerSerializer;
import org.apache.cassandra.serializers.ListSerializer;
import org.apache.cassandra.serializers.LongSerializer;
import org.apache.cassandra.serializers.MapSerializer;
import org.apache.cassandra.serializers.SetSerializer;
import org.apache.cassandra.serializers.ShortSerializer;
import org.apache.cassandra.serializers.SimpleDateSerializer;
import org.apache.cassandra.serializers.TimeSerializer;
import org.apache.cassandra.serializers.TimeUUIDSerializer;
import org.apache.cassandra.serializers.TimestampSerializer;
import org.apache.cassandra.serializers.TupleSerializer;
import org.apache.cassandra.serializers.TypeSerializer;
import org.apache.cassandra.serializers.UTF8Serializer;
import org.apache.cassandra.serializers.UUIDSerializer;
import org.apache.cassandra.serializers.UserTypeSerializer;

/**
 * Each constant is a singleton whose body overrides DataType methods. Constants that do not
 * override getLength, printAsNumeric or setAbstractType keep DataType's own behaviour for them.
 */
public enum Release2DataTypes implements DataType{

    FLOAT                   {
                                // Holds the library's shared singleton serializer. Every constant
                                // except DEFAULT sets its serializer field once, when the enum
                                // class initialises, and never changes it.
                                private FloatSerializer serializer = FloatSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return Float.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.FloatType;
                                }

                                @Override
                                public Float deserialize(ByteBuffer buffer) throws DeserializeException{
                                    // Nothing in this enum catches library exceptions, so a buffer
                                    // the serializer cannot decode fails with the library's own
                                    // exception rather than a DeserializeException.
                                    return  serializer.deserialize(buffer);
                                }

                                // Returns true here and in INT32, LONG, BOOLEAN, BYTE, INTEGER,
                                // SHORT, DOUBLE and COUNTER. DECIMAL, the text, date, time, UUID,
                                // address, byte, tuple, user-type and collection constants do not
                                // override it.
                                @Override
                                public boolean printAsNumeric() {
                                    return true;
                                }
                            },
    INT32                   {
                                private Int32Serializer serializer = Int32Serializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return Integer.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.Int32Type;
                                }

                                // The declared return type narrows to Integer, which the interface
                                // allows because Java permits covariant return types on overrides.
                                @Override
                                public Integer deserialize(ByteBuffer buffer) throws DeserializeException {
                                    return serializer.deserialize(buffer);
                                }

                                @Override
                                public boolean printAsNumeric() {
                                    return true;
                                }
                            },
    UTF8                    {
                                private UTF8Serializer serializer = UTF8Serializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return String.class;
                                }

                                // Reports Integer.MAX_VALUE as the length, meaning no fixed upper
                                // bound. ASCII reports the same value and differs from UTF8 only
                                // in its serializer and its CassandraType.
                                @Override
                                public int getLength() {
                                    return Integer.MAX_VALUE;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.UTF8Type;
                                }

                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    return serializer.deserialize(buffer);
                                }
                            },
    ASCII                   {
                                private AsciiSerializer serializer = AsciiSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return String.class;
                                }

                                @Override
                                public int getLength() {
                                    return Integer.MAX_VALUE;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.AsciiType;
                                }

                                // Returns the String the AsciiSerializer builds from the buffer.
                                // getJavaDataType matches that result.
                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    return serializer.deserialize(buffer);
                                }
                            },
    LONG                    {
                                private LongSerializer serializer = LongSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return Long.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.LongType;
                                }

                                // LongSerializer yields a Long, so this result matches the class
                                // reported by getJavaDataType.
                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    return serializer.deserialize(buffer);
                                }

                                @Override
                                public boolean printAsNumeric() {
                                    return true;
                                }
                            },
    BYTES                   {
                                private BytesSerializer serializer = BytesSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return ByteBuffer.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.BytesType;
                                }

                                // Returns the serializer's string rendering of the bytes rather
                                // than a ByteBuffer. A caller receives a String even though
                                // getJavaDataType reports ByteBuffer.
                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    return serializer.toString(buffer);
                                }
                            },
    BOOLEAN                 {
                                private BooleanSerializer serializer = BooleanSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return Boolean.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.BooleanType;
                                }

                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    return serializer.deserialize(buffer);
                                }

                                // Booleans also answer true here, alongside the numeric constants.
                                @Override
                                public boolean printAsNumeric() {
                                    return true;
                                }
                            },
    SIMPLE                  {
                                private SimpleDateSerializer serializer = SimpleDateSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return Integer.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.SimpleDateType;
                                }

                                // The serializer decodes the date as an Integer, and that same
                                // serializer's toString turns it into text. The caller therefore
                                // receives a String, not the Integer named by getJavaDataType.
                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    Integer val = serializer.deserialize(buffer);
                                    // A null from the serializer is passed through without calling
                                    // toString on it.
                                    return val == null ? null : serializer.toString(val);
                                }
                            },
    /**
     * Returns a BigDecimal. This constant does not override printAsNumeric, unlike INTEGER.
     */
    DECIMAL                 {
                                private DecimalSerializer serializer = DecimalSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return BigDecimal.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.DecimalType;
                                }

                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    return serializer.deserialize(buffer);
                                }
                            },
    BYTE                    {
                                private ByteSerializer serializer = ByteSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return Byte.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.ByteType;
                                }

                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    // ByteSerializer yields a single Byte, matching
                                    // getJavaDataType.
                                    return serializer.deserialize(buffer);
                                }

                                @Override
                                public boolean printAsNumeric() {
                                    return true;
                                }
                            },
    INTEGER                 {
                                private IntegerSerializer serializer = IntegerSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return BigInteger.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.IntegerType;
                                }

                                // IntegerSerializer yields a BigInteger of arbitrary size, so
                                // values wider than a long are kept exactly.
                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    return serializer.deserialize(buffer);
                                }

                                @Override
                                public boolean printAsNumeric() {
                                    return true;
                                }
                            },
    TIMESTAMP               {
                                private TimestampSerializer serializer = TimestampSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return Date.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.TimestampType;
                                }

                                // Wraps the decoded java.util.Date in the project's services Date
                                // class and returns that class's timestamp text. The fully
                                // qualified name is needed because java.util.Date is imported
                                // here.
                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    Date val = serializer.deserialize(buffer);
                                    // A null Date skips the wrapper and stays null instead of
                                    // being formatted.
                                    return val == null ? null : (new com.amazon.sct.nosqlextractor.services.Date(val)).toStringTimeStamp();
                                }
                            },
    USERTYPE                {
                                // The field is typed as BytesSerializer, which UserTypeSerializer
                                // extends. deserialize therefore returns the whole value as one
                                // ByteBuffer and does not split it into fields.
                                private BytesSerializer serializer = UserTypeSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return ByteBuffer.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.UserType;
                                }

                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    return serializer.deserialize(buffer);
                                }
                            },
    INETADDRES              {
                                private InetAddressSerializer serializer = InetAddressSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return InetAddress.class;
                                }

                                // A fixed, finite length, unlike the unbounded text constants.
                                // TIMEUUID and UUIDTYPE report 36 instead.
                                @Override
                                public int getLength() {
                                    return 39;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.InetAddressType;
                                }

                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    return serializer.deserialize(buffer);
                                }
                            },
    TIMEUUID                {
                                private TimeUUIDSerializer serializer = TimeUUIDSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return UUID.class;
                                }

                                @Override
                                public int getLength() {
                                    return 36;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.TimeUUIDType;
                                }

                                // Returns a java.util.UUID, matching getJavaDataType. The length
                                // of 36 is reported separately and plays no part in decoding.
                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    return serializer.deserialize(buffer);
                                }
                            },
    SHORT                   {
                                private ShortSerializer serializer = ShortSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return Short.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.ShortType;
                                }

                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    return serializer.deserialize(buffer);
                                }

                                @Override
                                public boolean printAsNumeric() {
                                    return true;
                                }
                            },
    TIME                    {
                                private TimeSerializer serializer = TimeSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return Long.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.TimeType;
                                }

                                // TimeSerializer yields a Long, and that serializer's toString
                                // gives the text that is returned. The result is a String rather
                                // than the Long named by getJavaDataType.
                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    Long val = serializer.deserialize(buffer);
                                    // Null is returned as is, so toString is only called on a
                                    // decoded value.
                                    return val == null ? null : serializer.toString(val);
                                }
                            },
    TUPLE                   {
                                // Like USERTYPE, the field is typed as the BytesSerializer that
                                // TupleSerializer extends, so a tuple comes back as a single
                                // ByteBuffer.
                                private BytesSerializer serializer = TupleSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return ByteBuffer.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.TupleType;
                                }

                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    return serializer.deserialize(buffer);
                                }
                            },
    UUIDTYPE                {
                                private UUIDSerializer serializer = UUIDSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return UUID.class;
                                }

                                @Override
                                public int getLength() {
                                    return 36;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.UUIDType;
                                }

                                // UUIDSerializer returns a java.util.UUID. TIMEUUID returns the
                                // same Java type through a different serializer and CassandraType.
                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    return serializer.deserialize(buffer);
                                }
                            },
    DOUBLE                  {
                                private DoubleSerializer serializer = DoubleSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return Double.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.DoubleType;
                                }

                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    return serializer.deserialize(buffer);
                                }

                                @Override
                                public boolean printAsNumeric() {
                                    return true;
                                }
                            },
    COUNTER                 {
                                private LongSerializer serializer = CounterSerializer.instance;

                                @Override
                                public Class getJavaDataType() {
                                    return Long.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.CounterColumnType;
                                }

                                // Decodes through CounterColumnType.instance.compose rather than
                                // the CounterSerializer held in this constant. Either way the
                                // value is read as a Long.
                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    return CounterColumnType.instance.compose(buffer);
                                }

                                @Override
                                public boolean printAsNumeric() {
                                    return true;
                                }
                            },
    LIST                    {
                                private ListSerializer serializer = ListSerializer.getInstance(null);

                                @Override
                                public Class getJavaDataType() {
                                    return List.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.ListType;
                                }

                                // getDataType recognises collections so that their Java and
                                // Cassandra types can be reported. Every deserialize call still
                                // throws UnsupportedOperationException, which is unchecked and is
                                // not a DeserializeException, so it passes any catch of
                                // DeserializeException.
                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    throw new UnsupportedOperationException("List not support");
                                }


                            },
    MAP                     {
                                private MapSerializer serializer = MapSerializer.getInstance(null, null);

                                @Override
                                public Class getJavaDataType() {
                                    return Map.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.MapType;
                                }

                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    // Throws on every call, as LIST does. Only the type
                                    // information of a map column is usable.
                                    throw new UnsupportedOperationException("Map not support");
                                }
                            },
    SET                     {
                                private SetSerializer serializer =  SetSerializer.getInstance(null);

                                @Override
                                public Class getJavaDataType() {
                                    return Set.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.SetType;
                                }

                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    // Throws on every call, as LIST and MAP do.
                                    throw new UnsupportedOperationException("Set not support");
                                }
                            },
    /**
     * Fallback for marshal types with no constant of their own. It holds one mutable serializer
     * shared by every caller, because an enum constant is a single instance, so getDataType hands
     * out an UnsupportedType of each such type instead, with DEFAULT's Java and Cassandra types.
     */
    DEFAULT                     {
                                // Stays null until setAbstractType runs, so deserialize needs that
                                // call first. getDataType never returns DEFAULT, so only code that
                                // names the constant directly sets this field.
                                private TypeSerializer serializer;
                                @Override
                                public Class getJavaDataType() {
                                    return String.class;
                                }

                                @Override
                                public CassandraType getCassandraDataType() {
                                    return CassandraType.AsciiType;
                                }

                                @Override
                                public Object deserialize(ByteBuffer buffer) throws DeserializeException {
                                    // String.valueOf turns a null decoded value into the
                                    // four-letter text "null". UnsupportedType keeps such a value
                                    // null instead.
                                    return String.valueOf(serializer.deserialize(buffer));
                                }

                                // Takes the serializer of the unsupported Cassandra type
                                @Override
                                public void setAbstractType(Object o) {
                                    this.serializer = ((AbstractType)o).getSerializer();
                                }
                            }

    ;

    /**
     * Matches on the simple class name, not on the Class object, so any AbstractType whose class
     * has one of these names maps to that constant whatever its package. For example, an Int32Type
     * column yields INT32, and a ReversedType wrapping Int32Type also yields INT32 after one
     * recursive call. Named types return shared constants; any other name logs a warning and
     * returns a new UnsupportedType. The argument must be non-null, since getClass is called on it
     * at once.
     */
    public static DataType getDataType(AbstractType<?> abstractClass){
        Class<? extends AbstractType> clazz = abstractClass.getClass();
        String className = clazz.getSimpleName();

        switch (className){

            // Each case returns the one shared constant, so callers must not keep per-column state
            // in it. DEFAULT is the only constant with mutable state, and it is never returned
            // here.
            case "FloatType"            : return FLOAT;

            case "Int32Type"            : return INT32;

            case "UTF8Type"             : return UTF8;

            case "AsciiType"            : return ASCII;

            case "LongType"             : return LONG;

            case "BytesType"            : return BYTES;

            case "BooleanType"          : return BOOLEAN;

            case "SimpleDateType"       : return SIMPLE;

            case "DecimalType"          : return DECIMAL;

            case "ByteType"             : return BYTE;

            case "IntegerType"          : return INTEGER;

            case "TimestampType"        : return TIMESTAMP;

            case "UserType"             : return USERTYPE;

            case "InetAddressType"      : return INETADDRES;

            case "TimeUUIDType"         : return TIMEUUID;

            case "ShortType"            : return SHORT;

            case "TimeType"             : return TIME;

            case "DoubleType"           : return DOUBLE;

            case "TupleType"            : return TUPLE;

            case "UUIDType"             : return UUIDTYPE;

            case "ListType"             : return LIST;

            case "MapType"              : return MAP;

            case "SetType"              : return SET;
            // Recursion repeats for nested wrappers, so a reversed column resolves to the same
            // constant as its base type.
            case "ReversedType"          : return getDataType(((ReversedType)abstractClass).baseType);// reversed clustering order: resolve the underlying type
            case "CounterColumnType"               : return COUNTER;

            // Logs a warning on every call for the unknown type; the type keeps a serializer of
            // its own.
            default                     :   Logger.AGENT.writeWarning("Cassandra type " + className + " is not supported, yet.");
                                            // The object returned is not an enum constant. Two
                                            // calls for the same type give distinct objects that
                                            // are still equal, because equality goes by typeName.
                                            return new UnsupportedType(abstractClass);
        }
    }

    /**
     * A marshal type with no constant of its own, read as text with that type's serializer. Saved
     * with the table metadata, it keeps the type's name and finds its serializer again from it.
     */
    static final class UnsupportedType implements DataType, Serializable {
        /**
         * Holds AbstractType.toString, which deserialize hands to TypeParser.parse to rebuild the
         * type. It is the only field kept by Java serialization and the only input to equals and
         * hashCode.
         */
        private final String typeName;
        /**
         * Marked transient, so a copy restored by Java deserialization starts with null here and
         * reloads the serializer on first use.
         */
        private transient TypeSerializer serializer;

        /**
         * Takes the serializer at construction, so an object made by getDataType needs no parsing
         * on its first read.
         */
        UnsupportedType(AbstractType<?> type) {
            this.typeName = type.toString();
            this.serializer = type.getSerializer();
        }

        @Override
        public Class getJavaDataType() {
            // Reports DEFAULT's String class and AsciiType, so every unknown type is described as
            // a text column.
            return DEFAULT.getJavaDataType();
        }

        @Override
        public CassandraType getCassandraDataType() {
            return DEFAULT.getCassandraDataType();
        }

        @Override
        public Object deserialize(ByteBuffer buffer) throws DeserializeException {
            // This is null only after the object was restored by Java serialization. Parsing the
            // saved name once restores the serializer, and later reads reuse it.
            if (serializer == null) {
                serializer = TypeParser.parse(typeName).getSerializer();
            }
            // A null value stays null rather than becoming the text "null".
            Object value = serializer.deserialize(buffer);
            return value == null ? null : String.valueOf(value);
        }

        @Override
        public boolean equals(Object obj) {
            // Equal when the type names match, so all UnsupportedType objects built for one
            // Cassandra type count as the same data type in sets and as map keys.
            return obj instanceof UnsupportedType && typeName.equals(((UnsupportedType) obj).typeName);
        }

        @Override
        public int hashCode() {
            // Consistent with equals, because both use typeName alone.
            return typeName.hashCode();
        }
    }
}
