/*
 * Column metadata for a user-defined type column: the container type from the parent class plus
 * two parallel arrays of field names and field metadata, both compared in equals and hashCode.
 */
package com.amazon.sct.nosqlextractor.structures.metadata;

import com.amazon.sct.nosqlextractor.processor.origin.DataType;
import com.amazon.sct.nosqlextractor.structures.ColumnKind;

import java.util.Arrays;

/**
 * User defined type column metadata for the Cassandra
 */
public class UDTColumnMetadata extends ColumnMetadata {

    /**
     * Field names and field metadata, matched by index.
     */
    private final String[] fieldsNames;
    /**
     * Holds the metadata of the field whose name sits at the same index in fieldsNames.
     */
    private final ColumnMetadata[] fieldsType;

    public UDTColumnMetadata(DataType containerType, String[] fieldsNames, ColumnMetadata[] fieldsType,
                             String name, ColumnKind columnsKind) {
        super(containerType, name, columnsKind);
        this.fieldsNames = fieldsNames;
        // Both arrays are kept as given, with no check that their lengths match.
        this.fieldsType = fieldsType;
    }

    public String[] getFieldsNames() {
        return this.fieldsNames;
    }

    public ColumnMetadata[] getFieldsType() {
        return this.fieldsType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) return false;
        UDTColumnMetadata that = (UDTColumnMetadata) obj;
        return Arrays.equals(fieldsNames, that.fieldsNames) && Arrays.equals(fieldsType, that.fieldsType);
    }

    @Override
    public int hashCode() {
        // Mixes the parent hash, then the names, then the types, multiplying by 31 at each step.
        return 31 * (31 * super.hashCode() + Arrays.hashCode(fieldsNames)) + Arrays.hashCode(fieldsType);
    }
}
