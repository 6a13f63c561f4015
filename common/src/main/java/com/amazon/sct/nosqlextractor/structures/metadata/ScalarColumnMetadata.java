/*
 * Column metadata for a column with no element types; it adds nothing and reuses the base equality
 * and hashing.
 */
package com.amazon.sct.nosqlextractor.structures.metadata;

import com.amazon.sct.nosqlextractor.processor.origin.DataType;
import com.amazon.sct.nosqlextractor.structures.ColumnKind;

/**
 * Scalar column metadata
 */
public class ScalarColumnMetadata extends ColumnMetadata {

    public ScalarColumnMetadata(DataType cellType, String name, ColumnKind columnsKind) {
        super(cellType, name, columnsKind);
    }

}
