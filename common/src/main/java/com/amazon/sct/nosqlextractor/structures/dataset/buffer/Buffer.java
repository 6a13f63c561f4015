/*
 * Contract for one column value: a kind tag, text or JSON rendering guided by column metadata, and
 * raw bytes whose length is the default size.
 */
package com.amazon.sct.nosqlextractor.structures.dataset.buffer;

import com.amazon.sct.nosqlextractor.structures.metadata.ColumnMetadata;
import com.google.gson.JsonElement;

public interface Buffer<T extends ColumnMetadata> {

  BufferType getType();

  String getValueAsString(T metadata);

  JsonElement getValueAsJsonElement(T metadata);

  byte[] getValue();

  default int getSize() {
    return getValue().length;
  }
}
