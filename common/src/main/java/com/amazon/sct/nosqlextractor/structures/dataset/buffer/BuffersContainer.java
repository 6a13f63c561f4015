/*
 * Builds one row's buffers by column index while summing each value's byte length; writing an
 * index twice counts both lengths.
 */
package com.amazon.sct.nosqlextractor.structures.dataset.buffer;

public class BuffersContainer {
  private final Buffer[] buffers;
  private long totalSize;

  public BuffersContainer(int size) {
    buffers = new Buffer[size];
  }

  public void add(int index, Buffer value) {
    totalSize = totalSize + value.getValue().length;
    buffers[index] = value;
  }

  public Buffer[] getRowBuffers() {
    return buffers;
  }

  public long getRowSize() {
    return totalSize;
  }
}
