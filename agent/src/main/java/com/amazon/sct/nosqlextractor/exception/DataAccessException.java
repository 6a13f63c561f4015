/*
 * Unchecked exception for table data that cannot be read: one constructor reports that a table's
 * data files are missing, the other wraps an I/O failure on a given file.
 */
package com.amazon.sct.nosqlextractor.exception;

import com.amazon.sct.nosqlextractor.structures.ObjectInfo;

import java.io.File;
import java.io.IOException;

public class DataAccessException extends RuntimeException {

    public DataAccessException(ObjectInfo info) {
        super(String.format("Data files for [%s] not found!", info.getFullName()));
    }

    public DataAccessException(File dataFile, IOException exception) {
        super(String.format("Data file %s has a data extraction problem,\n%s", dataFile, exception));

    }
}
