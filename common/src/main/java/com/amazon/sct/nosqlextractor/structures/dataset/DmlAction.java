/*
 * Per-row change kind stored alongside each row of a DataSet.
 */
package com.amazon.sct.nosqlextractor.structures.dataset;

public enum DmlAction {
  INSERT,
  UPDATE,
  DELETE
}
