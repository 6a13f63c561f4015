/*
 * Holds a map column as parallel key and value buffers, where keys[i] pairs with values[i]. JSON
 * output renders each key to text with the key type and each value as JSON with the value type,
 * while the byte form joins only the values.
 */
package com.amazon.sct.nosqlextractor.structures.dataset.buffer;

import com.amazon.sct.nosqlextractor.structures.metadata.ColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.MapColumnMetadata;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;

public class MapBuffer implements Buffer<MapColumnMetadata> {

  private final Buffer[] keys;
  private final Buffer[] values;
  private final Gson gson;

  public MapBuffer(Buffer[] keys, Buffer[] values) {
    this.keys = keys;
    this.values = values;
    gson = new Gson();
  }

  @Override
  public BufferType getType() {
    return BufferType.SEQUENCE;
  }

  @Override
  public String getValueAsString(MapColumnMetadata metadata) {
    return gson.toJson(getJsonObject(metadata));
  }

  private JsonObject getJsonObject(MapColumnMetadata metadata) {
    ColumnMetadata keyType = metadata.getKeyType();
    ColumnMetadata valueType = metadata.getValueType();

    JsonObject map = new JsonObject();
    // values must be at least as long as keys; if two keys render to the same text, the later
    // value replaces the earlier one in the object.
    for (int i = 0; i < keys.length; i++) {
      String key = keys[i].getValueAsString(keyType);
      JsonElement value = values[i].getValueAsJsonElement(valueType);
      map.add(key, value);
    }
    return map;
  }

  @Override
  public JsonElement getValueAsJsonElement(MapColumnMetadata metadata) {
    return getJsonObject(metadata);
  }

  @Override
  public byte[] getValue() {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    for (Buffer buffer : values) {
      var value = buffer.getValue();
      outputStream.write(value, 0, value.length);
    }
    return outputStream.toByteArray();
  }

  @Override
  public int getSize() {

    // Counts both keys and values, so the result exceeds getValue().length whenever any key has
    // bytes.
    int result = 0;

    for (Buffer buffer : keys) {
      result += buffer.getSize();
    }

    for (Buffer buffer : values) {
      result += buffer.getSize();
    }

    return result;
  }
}
