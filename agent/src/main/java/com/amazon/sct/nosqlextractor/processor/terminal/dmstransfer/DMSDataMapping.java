/*
 * Maps a source DataType to a DMS replication data type: strings map to the string type, and
 * integers and floats both map to numeric.
 */
package com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer;

import com.amazon.sct.nosqlextractor.processor.origin.DataType;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.structure.Metadata;

enum DMSDataMapping {

    STRING {
        @Override
        Metadata.ar_data_type_options.E getDMSReplicationType() {
            return Metadata.ar_data_type_options.E.kAR_DATA_TYPE_STR;
        }
    },

    INTEGER {
        @Override
        Metadata.ar_data_type_options.E getDMSReplicationType() {
            return Metadata.ar_data_type_options.E.kAR_DATA_TYPE_NUMERIC;
        }
    },

    FLOAT {
        @Override
        Metadata.ar_data_type_options.E getDMSReplicationType() {
            return Metadata.ar_data_type_options.E.kAR_DATA_TYPE_NUMERIC;
        }
    };


    static DMSDataMapping getType(DataType type) {
        // Looks up the constant by the upper-cased simple name of the Java class, e.g. Integer
        // gives "INTEGER"; a class such as Long gives "LONG", which has no constant, so valueOf
        // throws IllegalArgumentException.
        return valueOf(type.getJavaDataType().getSimpleName().toUpperCase());
    }

    abstract Metadata.ar_data_type_options.E getDMSReplicationType();


}
