/*
 * Wraps one column value as a ByteBuffer and lets the column's data type turn it into text or
 * JSON, passing the column name along.
 */
package com.amazon.sct.nosqlextractor.structures.dataset.buffer;

import com.amazon.sct.nosqlextractor.structures.metadata.ScalarColumnMetadata;
import com.google.gson.JsonElement;

import java.nio.ByteBuffer;

public class ScalarBuffer implements Buffer<ScalarColumnMetadata> {

  private final ByteBuffer value;

  public ScalarBuffer(ByteBuffer value) {
    this.value = value;
  }

  @Override
  public BufferType getType() {
    return BufferType.SCALAR;
  }

  @Override
  public String getValueAsString(ScalarColumnMetadata metadata) {
    return metadata.getDataType().valToString(value, metadata.getName());
  }

  @Override
  public JsonElement getValueAsJsonElement(ScalarColumnMetadata metadata) {
    return metadata.getDataType().valToJsonElement(value, metadata.getName());
  }


  @Override
  public byte[] getValue() {

    // Returns the whole backing array, and for a null buffer the bytes of the text null, so such a
    // value counts four bytes in an ASCII-compatible default charset.
    if (value != null && value.array() != null) {
      return value.array();
    } else {
      return "null".getBytes();
    }
  }

  @Override
  public int getSize() {
    return getValue().length;
  }
}
