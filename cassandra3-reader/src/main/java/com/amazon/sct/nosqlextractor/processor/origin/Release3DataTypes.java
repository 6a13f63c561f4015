/*
 * Maps Cassandra 3 marshal types to constants that each give a Java class, a CassandraType tag and
 * a way to turn a column's raw ByteBuffer into a Java value, mostly by calling the matching
 * Cassandra serializer singleton. getDataType is the entry point: it checks the simple class name
 * of an AbstractType, unwraps ReversedType to its base type, and returns a constant or, for names
 * it does not know, a new UnsupportedType. Most scalar constants return the deserialized value as
 * is. Simple dates, times, timestamps and BYTES values come back as text, and the list, map and
 * set constants refuse to deserialize.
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
 * Each constant keeps its own serializer field in its constant-specific body; constants that do
 * not override getLength or printAsNumeric fall back to what DataType provides.
 */
public enum Release3DataTypes implements DataType {
  FLOAT {
    // The field holds Cassandra's shared serializer instance, set once when the enum class loads,
    // and every read through this constant uses it.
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
    public Float deserialize(ByteBuffer in) throws DeserializeException {
      return serializer.deserialize(in);
    }

    @Override
    public boolean printAsNumeric() {
      // In this enum the constants that answer true are FLOAT, INT32, LONG, BOOLEAN, COUNTER,
      // BYTE, INTEGER, SHORT and DOUBLE; all others use the DataType answer.
      return true;
    }
  },
  INT32 {
    private Int32Serializer serializer = Int32Serializer.instance;

    @Override
    public Class getJavaDataType() {
      return Integer.class;
    }

    @Override
    public CassandraType getCassandraDataType() {
      return CassandraType.Int32Type;
    }

    @Override
    public Integer deserialize(ByteBuffer in) throws DeserializeException {
      return serializer.deserialize(in);
    }

    @Override
    public boolean printAsNumeric() {
      return true;
    }
  },
  UTF8 {
    private UTF8Serializer serializer = UTF8Serializer.instance;

    @Override
    public Class getJavaDataType() {
      return String.class;
    }

    @Override
    public int getLength() {
      // Text columns have no fixed width here, so the length reported is the largest int; ASCII
      // does the same.
      return Integer.MAX_VALUE;
    }

    @Override
    public CassandraType getCassandraDataType() {
      return CassandraType.UTF8Type;
    }

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      return serializer.deserialize(in);
    }
  },
  ASCII {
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

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      return serializer.deserialize(in);
    }
  },
  LONG {
    private LongSerializer serializer = LongSerializer.instance;

    @Override
    public Class getJavaDataType() {
      return Long.class;
    }

    @Override
    public CassandraType getCassandraDataType() {
      return CassandraType.LongType;
    }

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      return serializer.deserialize(in);
    }

    @Override
    public boolean printAsNumeric() {
      return true;
    }
  },
  BYTES {
    private BytesSerializer serializer = BytesSerializer.instance;

    @Override
    public Class getJavaDataType() {
      return ByteBuffer.class;
    }

    @Override
    public CassandraType getCassandraDataType() {
      return CassandraType.BytesType;
    }

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      // Returns the serializer's string rendering of the bytes, not the buffer, so callers get
      // text for this constant.
      return serializer.toString(in);
    }
  },
  BOOLEAN {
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
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      return serializer.deserialize(in);
    }

    @Override
    public boolean printAsNumeric() {
      // Booleans carry the numeric flag as well, the same as the number types.
      return true;
    }
  },
  SIMPLE {
    private SimpleDateSerializer serializer = SimpleDateSerializer.instance;

    @Override
    public Class getJavaDataType() {
      return Integer.class;
    }

    @Override
    public CassandraType getCassandraDataType() {
      return CassandraType.SimpleDateType;
    }

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      // The serializer gives the stored date as an Integer, and the null check comes first so
      // toString only ever gets a real value; a missing date stays null.
      Integer date = serializer.deserialize(in);
      return date == null ? null : serializer.toString(date);
    }
  },
  DECIMAL {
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
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      return serializer.deserialize(in);
    }
  },
  COUNTER {
    // Typed as LongSerializer, which compiles because CounterSerializer is a LongSerializer.
    private LongSerializer serializer = CounterSerializer.instance;

    @Override
    public Class getJavaDataType() {
      return Long.class;
    }

    @Override
    public CassandraType getCassandraDataType() {
      return CassandraType.CounterColumnType;
    }

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      // The counter marshal type's compose turns the buffer into the counter's Long value, so the
      // read does not go through the field.
      return CounterColumnType.instance.compose(in);
    }

    @Override
    public boolean printAsNumeric() {
      return true;
    }
  },
  BYTE {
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
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      return serializer.deserialize(in);
    }

    @Override
    public boolean printAsNumeric() {
      return true;
    }
  },
  INTEGER {
    private IntegerSerializer serializer = IntegerSerializer.instance;

    @Override
    public Class getJavaDataType() {
      return BigInteger.class;
    }

    @Override
    public CassandraType getCassandraDataType() {
      return CassandraType.IntegerType;
    }

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      return serializer.deserialize(in);
    }

    @Override
    public boolean printAsNumeric() {
      return true;
    }
  },
  TIMESTAMP {
    private TimestampSerializer serializer = TimestampSerializer.instance;

    @Override
    public Class getJavaDataType() {
      return Date.class;
    }

    @Override
    public CassandraType getCassandraDataType() {
      return CassandraType.TimestampType;
    }

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      // A null Date stays null; otherwise the project's own Date class renders it as timestamp
      // text, named in full so it does not clash with the imported java.util.Date.
      Date date = serializer.deserialize(in);
      return date == null ? null : new com.amazon.sct.nosqlextractor.services.Date(date).toStringTimeStamp();
    }
  },
  USERTYPE {
    // Held as BytesSerializer, which UserTypeSerializer extends, so values come back as a
    // ByteBuffer and match getJavaDataType.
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
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      return serializer.deserialize(in);
    }
  },
  INETADDRES {
    private InetAddressSerializer serializer = InetAddressSerializer.instance;

    @Override
    public Class getJavaDataType() {
      return InetAddress.class;
    }

    @Override
    public int getLength() {
      // 39 fits the longest full IPv6 text form: eight groups of four hex digits plus seven
      // colons, 32 + 7 = 39.
      return 39;
    }

    @Override
    public CassandraType getCassandraDataType() {
      return CassandraType.InetAddressType;
    }

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      return serializer.deserialize(in);
    }
  },
  TIMEUUID {
    private TimeUUIDSerializer serializer = TimeUUIDSerializer.instance;

    @Override
    public Class getJavaDataType() {
      return UUID.class;
    }

    @Override
    public int getLength() {
      // 36 is the canonical UUID text length: 32 hex digits plus four hyphens.
      return 36;
    }

    @Override
    public CassandraType getCassandraDataType() {
      return CassandraType.TimeUUIDType;
    }

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      return serializer.deserialize(in);
    }
  },
  SHORT {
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
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      return serializer.deserialize(in);
    }

    @Override
    public boolean printAsNumeric() {
      return true;
    }
  },
  TIME {
    private TimeSerializer serializer = TimeSerializer.instance;

    @Override
    public Class getJavaDataType() {
      return Long.class;
    }

    @Override
    public CassandraType getCassandraDataType() {
      return CassandraType.TimeType;
    }

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      Long time = serializer.deserialize(in);
      // The serializer gives the time of day as a Long, and toString formats it as text; a null
      // value is returned untouched.
      return time == null ? null : serializer.toString(time);
    }
  },
  TUPLE {
    // Held as BytesSerializer, which TupleSerializer extends, so a tuple comes back as a
    // ByteBuffer like a user type.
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
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      return serializer.deserialize(in);
    }
  },
  UUIDTYPE {
    private UUIDSerializer serializer = UUIDSerializer.instance;

    @Override
    public Class getJavaDataType() {
      return UUID.class;
    }

    @Override
    public int getLength() {
      // Same 36-character text length as TIMEUUID, since both hold UUIDs.
      return 36;
    }

    @Override
    public CassandraType getCassandraDataType() {
      return CassandraType.UUIDType;
    }

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      return serializer.deserialize(in);
    }
  },
  DOUBLE {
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
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      return serializer.deserialize(in);
    }

    @Override
    public boolean printAsNumeric() {
      return true;
    }
  },
  DEFAULT {
    // Starts unset, so setAbstractType must run before deserialize or the call fails on a null
    // serializer.
    private TypeSerializer serializer;

    @Override
    public Class getJavaDataType() {
      return String.class;
    }

    @Override
    public CassandraType getCassandraDataType() {
      // Reports AsciiType because this constant always returns its values as strings.
      return CassandraType.AsciiType;
    }

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      // String.valueOf renders whatever the serializer returns as text, a null result included.
      return String.valueOf(serializer.deserialize(in));
    }

    @Override
    public void setAbstractType(Object obj) {
      // DEFAULT is a single shared constant, so this overwrites the serializer for every caller;
      // getDataType hands out an UnsupportedType of each unknown type instead.
      serializer = ((AbstractType) obj).getSerializer();
    }
  },
  LIST {
    private ListSerializer serializer = ListSerializer.getInstance(null);

    @Override
    public Class getJavaDataType() {
      return List.class;
    }

    @Override
    public CassandraType getCassandraDataType() {
      return CassandraType.ListType;
    }

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      // Collection values are not read by this constant; UnsupportedOperationException is
      // unchecked, so a handler that catches only DeserializeException will not catch it.
      throw new UnsupportedOperationException("List not support");
    }
  },
  MAP {
    private MapSerializer serializer = MapSerializer.getInstance(null, null, null);

    @Override
    public Class getJavaDataType() {
      return Map.class;
    }

    @Override
    public CassandraType getCassandraDataType() {
      return CassandraType.MapType;
    }

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      // Same rule as LIST: map values cannot be deserialized through this constant.
      throw new UnsupportedOperationException("Map not support");
    }
  },
  SET {
    private SetSerializer serializer = SetSerializer.getInstance(null, null);

    @Override
    public Class getJavaDataType() {
      return Set.class;
    }

    @Override
    public CassandraType getCassandraDataType() {
      return CassandraType.SetType;
    }

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      // Same rule as LIST: set values cannot be deserialized through this constant.
      throw new UnsupportedOperationException("Set not support");
    }
  };

  /**
   * Matches on the simple name of the runtime class, so a case hits only on an exact name; a
   * subclass with a different name, like any unknown type, reaches default.
   */
  public static DataType getDataType(AbstractType<?> abstractType) {
    Class<? extends AbstractType> dataTypeClass = abstractType.getClass();
    switch (dataTypeClass.getSimpleName()) {
      case "UTF8Type":
        return UTF8;
      case "FloatType":
        return FLOAT;
      case "Int32Type":
        return INT32;
      case "AsciiType":
        return ASCII;
      case "LongType":
        return LONG;
      case "BytesType":
        return BYTES;
      case "BooleanType":
        return BOOLEAN;
      case "SimpleDateType":
        return SIMPLE;
      case "DecimalType":
        return DECIMAL;
      case "DoubleType":
        return DOUBLE;
      case "ByteType":
        return BYTE;
      case "IntegerType":
        return INTEGER;
      case "TimestampType":
        return TIMESTAMP;
      case "UserType":
        return USERTYPE;
      case "InetAddressType":
        return INETADDRES;
      case "TimeUUIDType":
        return TIMEUUID;
      case "ShortType":
        return SHORT;
      case "TimeType":
        return TIME;
      case "TupleType":
        return TUPLE;
      case "UUIDType":
        return UUIDTYPE;
      case "ListType":
        return LIST;
      case "MapType":
        return MAP;
      case "SetType":
        return SET;
      case "ReversedType":
        // For example, a ReversedType wrapping Int32Type unwraps to baseType Int32Type and the
        // recursive call returns INT32; each call peels off one layer of nested reversal.
        ReversedType<?> reversedType = (ReversedType<?>) abstractType;
        AbstractType<?> reversedAbstractType = reversedType.baseType;
        return Release3DataTypes.getDataType(reversedAbstractType);
      case "CounterColumnType":
        return Release3DataTypes.COUNTER;
      default:
        // An unrecognised type does not fail the lookup: it falls back to an UnsupportedType of
        // its own, which returns the value as a string.
        Logger.AGENT.writeWarning("Cassandra type " + dataTypeClass.getSimpleName() + " is not supported, yet.");
        return new UnsupportedType(abstractType);
    }
  }

  /**
   * A marshal type with no constant of its own, read as text with that type's serializer. Saved
   * with the table metadata, it keeps the type's name and finds its serializer again from it.
   */
  static final class UnsupportedType implements DataType, Serializable {
    /**
     * The type's toString text, which TypeParser parses back into the same type; it is the only
     * state that survives serialization, and equality uses it.
     */
    private final String typeName;
    private transient TypeSerializer serializer;

    UnsupportedType(AbstractType<?> type) {
      this.typeName = type.toString();
      this.serializer = type.getSerializer();
    }

    @Override
    public Class getJavaDataType() {
      // Delegates to DEFAULT, so an unknown type reports the same String class and AsciiType as
      // the shared fallback constant.
      return DEFAULT.getJavaDataType();
    }

    @Override
    public CassandraType getCassandraDataType() {
      return DEFAULT.getCassandraDataType();
    }

    @Override
    public Object deserialize(ByteBuffer in) throws DeserializeException {
      // The constructor always sets the serializer, so it is null only in a copy read back from
      // serialized form.
      if (serializer == null) {
        serializer = TypeParser.parse(typeName).getSerializer();
      }
      // A null value stays null rather than becoming the text "null".
      Object value = serializer.deserialize(in);
      return value == null ? null : String.valueOf(value);
    }

    @Override
    public boolean equals(Object obj) {
      // getDataType builds a new instance on each call, so equality by type name makes two
      // instances for the same type match; hashCode uses the same name so hash-based collections
      // agree.
      return obj instanceof UnsupportedType && typeName.equals(((UnsupportedType) obj).typeName);
    }

    @Override
    public int hashCode() {
      return typeName.hashCode();
    }
  }
}
