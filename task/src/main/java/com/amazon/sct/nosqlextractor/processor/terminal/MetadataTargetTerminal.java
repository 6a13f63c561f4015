package com.amazon.sct.nosqlextractor.processor.terminal;

import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;

import java.util.function.Consumer;

/**
 * Receives the metadata of a table, once for each metadata version.
 */
public interface MetadataTargetTerminal extends Consumer<TableMetadata>, AutoCloseable {

    /**
     * A table with several metadata versions is framed once for each of them.
     */
    void frame(TableMetadata metadata);

    /**
     * Streams hand metadata over as a consumer; it goes the same way as a direct frame call.
     */
    @Override
    default void accept(TableMetadata metadata) {
        frame(metadata);
    }
}
