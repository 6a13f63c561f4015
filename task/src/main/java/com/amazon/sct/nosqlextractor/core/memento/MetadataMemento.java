/*
 * Wraps one metadata version of a table for saving, with a path built from keyspace, table and
 * version ID. So each version gets its own file: keyspace "shop", table "orders", version 3 lands
 * at metadata, shop, orders, 3 joined by SLASH. Reading casts whatever read returns back to
 * TableMetadata.
 */
package com.amazon.sct.nosqlextractor.core.memento;

import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;

import java.io.File;
import java.io.Serializable;

/**
 * One metadata version of a table, kept in metadata/<ks>/<cf>/<version>.
 */
final class MetadataMemento extends Memento {
    static final String FOLDER = "metadata";
    private final TableMetadata metadata;

    MetadataMemento(TableMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    String getPath() {
        return FOLDER + SLASH + metadata.getKeysSpaceName() + SLASH + metadata.getColumnFamily()
                + SLASH + metadata.getMetadataVersionID();
    }

    @Override
    Serializable serialize() {
        // TableMetadata is handed over as is, so it must itself be serializable.
        return metadata;
    }

    static TableMetadata assemble(File file, Logger logger) {
        return (TableMetadata) read(file, logger);
    }

    @Override
    public String toString() {
        return "MetadataMemento{" + getPath() + '}';
    }
}
