/*
 * Names the kinds a column can have and maps name strings to them.
 */
package com.amazon.sct.nosqlextractor.structures;

public enum ColumnKind {
    PARTITION_KEY,
    CLUSTERING_COLUMN,
    REGULAR,
    STATIC,
    COMPACT_VALUE;

    /**
     * Matches constant names exactly and is case-sensitive, with "CLUSTERING" as an alias of
     * CLUSTERING_COLUMN. A null or unknown name throws UnsupportedOperationException.
     */
    public static ColumnKind getByName(String name) {
        if ("CLUSTERING".equals(name)) {
            return CLUSTERING_COLUMN;
        }

        ColumnKind[] kinds = values();
        for (ColumnKind kind : kinds) {
            if (kind.name().equals(name))
                return kind;
        }

        throw new UnsupportedOperationException("Column kind:" + name + " is not supported!");
    }

    public boolean isPrimaryKeyKind() {
        return this == PARTITION_KEY || this == CLUSTERING_COLUMN;
    }
}
