/*
 * Holds one batch of rows as a grid of column buffers, where section[row][column] is a value and
 * the per-row action and size arrays run parallel to it by row index.
 */
package com.amazon.sct.nosqlextractor.structures.dataset;

import com.amazon.sct.nosqlextractor.structures.dataset.buffer.Buffer;

public class DataSet {

  private final Buffer[][] section;
  private final int size;
  private final int deep;
  private final DmlAction rowDmlAction[];

  private final long rowSize[];

  /**
   * Keeps the given arrays by reference; section needs at least one row, since deep is read from
   * the first row's length.
   */
  public DataSet(Buffer[][] section, DmlAction[] rowDmlAction, long rowSize[]) {
    this.section = section;
    this.size = section.length;
    this.deep = section[0].length;
    this.rowDmlAction = rowDmlAction;
    this.rowSize = rowSize;
  }

  public void clear(int rowIndex) {
    for (int i = 0; i < getSection()[rowIndex].length; i++) {
      getSection()[rowIndex][i] = null;
    }
  }

  public Buffer[][] getSection() {
    return section;
  }

  public int getSize() {
    return size;
  }

  public int getDeep() {
    return deep;
  }

  public DmlAction[] getRowDmlAction() {
    return rowDmlAction;
  }

  public long[] getRowSize() {
    return rowSize;
  }
}
