/*
 * Kinds of column value, from a single scalar to nested collections.
 */
package com.amazon.sct.nosqlextractor.structures.dataset.buffer;

public enum BufferType {
  SCALAR,
  SEQUENCE,
  TUPLE, UDT, MAP
}
