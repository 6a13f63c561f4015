/*
 * Holds a list or set column as element buffers and renders it as a JSON array, converting each
 * element with the sequence's element type. The byte form concatenates the element bytes, and the
 * size sums the element sizes.
 */
package com.amazon.sct.nosqlextractor.structures.dataset.buffer;

import com.amazon.sct.nosqlextractor.structures.metadata.ColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.SequenceColumnMetadata;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.ByteArrayOutputStream;
import java.util.Set;

public class SequenceBuffer implements Buffer<SequenceColumnMetadata> {

  private final Buffer[] chunks;
  private final Gson gson;

  public SequenceBuffer(Buffer[] chunks) {
    this.chunks = chunks;
    gson = new Gson();
  }

  @Override
  public BufferType getType() {
    return BufferType.SEQUENCE;
  }

  @Override
  public String getValueAsString(SequenceColumnMetadata metadata) {
    return gson.toJson(getJsonArray(metadata));
  }

  private boolean isSet(SequenceColumnMetadata metadata) {
    return metadata.getDataType().getJavaDataType() == Set.class;
  }

  private boolean isBoolean(ColumnMetadata genericType) {
    return genericType.getDataType().getJavaDataType() == Boolean.class;
  }

  private JsonArray getJsonArray(SequenceColumnMetadata metadata) {
    // An empty sequence yields an empty JSON array, never null.
    JsonArray sequence = new JsonArray();
    ColumnMetadata genericType = metadata.getGenericType();

    for (int i = 0; i < chunks.length; i++) {
      JsonElement value;
      // For a set of booleans each element goes in as its text rendering, giving JSON strings such
      // as "true" instead of true; every other sequence keeps each element's own JSON form.
      if (isSet(metadata) && isBoolean(genericType)) {
        String sValue = chunks[i].getValueAsString(genericType);
        sequence.add(sValue);
      } else {
        value = chunks[i].getValueAsJsonElement(genericType);
        sequence.add(value);
      }
    }
    return sequence;
  }

  @Override
  public JsonElement getValueAsJsonElement(SequenceColumnMetadata metadata) {
    return getJsonArray(metadata);
  }

  @Override
  public byte[] getValue() {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    for (Buffer buffer : chunks) {
      var value = buffer.getValue();
      outputStream.write(value, 0, value.length);
    }
    return outputStream.toByteArray();
  }

  @Override
  public int getSize() {

    // Sums element sizes, which for nested map elements differs from the length of getValue().
    int result = 0;

    for (Buffer buffer : chunks) {
      result += buffer.getSize();
    }

    return result;
  }
}
