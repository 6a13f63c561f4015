/*
 * Holds a tuple column as positional buffers matched one to one with the tuple's component types
 * and renders them as a JSON array. The byte form concatenates the component bytes, and the size
 * sums the component sizes.
 */
package com.amazon.sct.nosqlextractor.structures.dataset.buffer;

import com.amazon.sct.nosqlextractor.structures.metadata.ColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.TupleColumnMetadata;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.ByteArrayOutputStream;

public class TupleBuffer implements Buffer<TupleColumnMetadata> {

  private final Buffer[] chunks;
  private final Gson gson;

  public TupleBuffer(Buffer[] chunks) {
    this.chunks = chunks;
    gson = new Gson();
  }

  @Override
  public BufferType getType() {
    return BufferType.TUPLE;
  }

  @Override
  public String getValueAsString(TupleColumnMetadata metadata) {
    JsonArray jsonArray = getJsonArray(metadata);
    // A null array, from a count mismatch or an empty tuple, makes the text null as well.
    if (jsonArray == null) {
      return null;
    } else {
      return gson.toJson(getJsonArray(metadata));
    }
  }

  @Override
  public JsonElement getValueAsJsonElement(TupleColumnMetadata metadata) {
    return getJsonArray(metadata);
  }

  private boolean isBoolean(ColumnMetadata genericType) {
    return genericType.getDataType().getJavaDataType() == Boolean.class;
  }

  private JsonArray getJsonArray(TupleColumnMetadata metadata) {
    ColumnMetadata[] tuplesTypes = metadata.getTupleTypes();
    JsonArray tuples = new JsonArray();

    for (int i = 0; i < tuplesTypes.length; i++) {
      // A count mismatch stops the loop on its first pass, so with three types and two chunks
      // nothing is added.
      if (chunks.length == tuplesTypes.length) {
        JsonElement value = chunks[i].getValueAsJsonElement(tuplesTypes[i]);
        tuples.add(value);
      } else
        break;
    }
    // An empty result comes back as null instead of an empty JSON array.
    return tuples.size() == 0 ? null : tuples;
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
