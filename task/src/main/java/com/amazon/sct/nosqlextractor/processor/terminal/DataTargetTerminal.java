/*
 * Consumes the data sets of one table's main data file and can be passed wherever a Consumer of
 * DataSet is taken, since accept forwards to frame. Implementations also take the table metadata,
 * a memento cortege and a node IP through setters. Committing a frame must be implemented, while
 * the begin and end frame hooks default to doing nothing.
 */
package com.amazon.sct.nosqlextractor.processor.terminal;

import com.amazon.sct.nosqlextractor.structures.MementoDataCortege;
import com.amazon.sct.nosqlextractor.structures.dataset.DataSet;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;

import java.util.function.Consumer;

/**
 * Receives the rows of one main data file of a table.
 */
public interface DataTargetTerminal extends Consumer<DataSet>, AutoCloseable {

    void frame(DataSet dataSet);

    @Override
    default void accept(DataSet dataSet) {
        frame(dataSet);
    }

    void bindMetadata(TableMetadata metadata);

    void bindMemento(MementoDataCortege cortege);

    void setIp(String ip);

    default void beginDataSetFrame() {
    }

    void commitDataSetFrame();

    default void endDataSetFrame() {
    }
}
