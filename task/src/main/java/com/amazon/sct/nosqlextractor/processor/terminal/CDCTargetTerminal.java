/*
 * Receives one incremental backup file's changed rows, frame by frame; node, metadata and memento
 * are bound through setters and the set is committed separately. Because accept forwards to frame,
 * an instance can go wherever a Consumer of DataSet is expected.
 */
package com.amazon.sct.nosqlextractor.processor.terminal;

import com.amazon.sct.nosqlextractor.structures.MementoDataCortege;
import com.amazon.sct.nosqlextractor.structures.dataset.DataSet;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;

import java.util.function.Consumer;

/**
 * Receives the changed rows of one incremental backup file of a table.
 */
public interface CDCTargetTerminal extends Consumer<DataSet>, AutoCloseable {

    void frame(DataSet dataSet);

    @Override
    default void accept(DataSet dataSet) {
        frame(dataSet);
    }

    void setNodeIp(String ip);

    void bindMetadata(TableMetadata metadata);

    void bindMemento(MementoDataCortege cortege);

    void commitCDCSetFrame();
}
