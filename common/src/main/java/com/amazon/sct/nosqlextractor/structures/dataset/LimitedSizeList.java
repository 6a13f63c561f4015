/*
 * Collects rows and turns them into DataSet batches of at most maxCapacity rows, handing each
 * batch to a shared DataSetContainer. Each add flushes first when the list is already full, flush
 * copies the rows into parallel arrays and then clears the list, and close sends the remainder and
 * marks the container ended.
 */
package com.amazon.sct.nosqlextractor.structures.dataset;

import com.amazon.sct.nosqlextractor.structures.dataset.buffer.Buffer;
import com.amazon.sct.nosqlextractor.structures.dataset.buffer.BuffersContainer;

import java.util.ArrayList;

public class LimitedSizeList extends ArrayList<LimitedSizeList.Data> implements AutoCloseable {

  private final DataSetContainer storage;

  private final short maxCapacity;

  public LimitedSizeList(short maxCapacity, DataSetContainer storage) {
    super(maxCapacity + 1);
    this.maxCapacity = maxCapacity;
    this.storage = storage;
  }

  public boolean add(Buffer[] set, long rowSize) throws InterruptedException {
    // With maxCapacity 3, the fourth add flushes three rows first and then holds one; the flush
    // may block while the container is full.
    if (this.size() == maxCapacity) {
      flush();
    }
    return super.add(new Data(set, DmlAction.INSERT, rowSize));
  }

  public boolean add(BuffersContainer container, DmlAction rowStatements) throws InterruptedException {
    if (this.size() == maxCapacity) {
      flush();
    }
    return super.add(new Data(container.getRowBuffers(), rowStatements, container.getRowSize()));
  }

  public void flush() throws InterruptedException {

    if (this.size() == 0) {
      return;
    }
    Buffer[][] sections = new Buffer[this.size()][this.get(0).rowValue.length];
    DmlAction[] actions = new DmlAction[this.size()];
    long[] rowSizes = new long[this.size()];

    for (int i = 0; i < this.size(); i++) {
      LimitedSizeList.Data data = this.get(i);
      // Each row keeps its own array in place of the one allocated above, so rows of different
      // length survive.
      sections[i] = data.rowValue;
      actions[i] = data.action;
      rowSizes[i] = data.rowSize;
    }

    storage.add(new DataSet(sections, actions, rowSizes));
    this.clear();
  }

  @Override
  public void close() throws Exception {
    flush();
    clear();
    storage.setEnd();
  }

  final class Data {

    private final Buffer[] rowValue;
    private final DmlAction action;

    private final long rowSize;

    private Data(Buffer[] rowValue, DmlAction action, long rowSize) {
      this.rowValue = rowValue;
      this.action = action;
      this.rowSize = rowSize;
    }
  }
}
