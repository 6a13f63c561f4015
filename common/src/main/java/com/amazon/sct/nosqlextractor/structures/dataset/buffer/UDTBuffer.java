/*
 * Holds a user-defined type column as field buffers and renders it as a JSON object keyed by the
 * field names from the metadata. Each field is rendered to text first and then stored as a JSON
 * string or null, while the byte form concatenates the field bytes.
 */
package com.amazon.sct.nosqlextractor.structures.dataset.buffer;

import com.amazon.sct.nosqlextractor.structures.metadata.ColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.UDTColumnMetadata;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;

public class UDTBuffer implements Buffer<UDTColumnMetadata> {

  private final Buffer[] chunks;
  private final Gson gson;
  /**
   * Exact rendered text that is mapped to the plain string null instead of being stored with its
   * quotes.
   */
  private static final String QUOTED_NULL = "\"null\"";

  public UDTBuffer(Buffer[] chunks) {
    this.chunks = chunks;
    gson = new Gson();
  }

  @Override
  public BufferType getType() {
    return BufferType.UDT;
  }

  @Override
  public String getValueAsString(UDTColumnMetadata metadata) {

    JsonObject container = getJsonObject(metadata);

    return container.toString();
  }

  @Override
  public JsonElement getValueAsJsonElement(UDTColumnMetadata metadata) {
    return getJsonObject(metadata);
  }

  private JsonObject getJsonObject(UDTColumnMetadata metadata) {
    String[] names = metadata.getFieldsNames();
    ColumnMetadata[] fieldTypes = metadata.getFieldsType();

    JsonObject map = new JsonObject();
    // Loops over the field types, so chunks and names need at least that many entries.
    for (int i = 0; i < fieldTypes.length; i++) {
      String key = names[i];
      String value = chunks[i].getValueAsString(fieldTypes[i]);
      // Null or empty text becomes JSON null; any other text, numbers and nested JSON included, is
      // stored as a string, so a field rendered as 42 comes out as "42".
      if (value == null || value.isEmpty()) {
        map.add(key, JsonNull.INSTANCE);
      } else if (value.equals(QUOTED_NULL)) {
        map.add(key, new JsonPrimitive("null"));
      } else {
        map.add(key, new JsonPrimitive(value));
      }
    }
    return map;
  }

  @Override
  public byte[] getValue() {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    for (Buffer buffer : chunks) {
      byte[] value = buffer.getValue();
      outputStream.write(value, 0, value.length);
    }
    return outputStream.toByteArray();
  }

  @Override
  public int getSize() {

    int result = 0;

    for (Buffer buffer : chunks) {
      result += buffer.getSize();
    }

    return result;
  }
}
