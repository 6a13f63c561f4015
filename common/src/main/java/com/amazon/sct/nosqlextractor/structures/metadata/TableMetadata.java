/*
 * Holds one table's metadata, namely clusterKey, keysSpaceName, columnFamily, the column list and
 * tableID, filled in through the nested Builder. build() checks required fields with assertions,
 * constructs the object, then asks the builder's ObjectInfo for a metadata version ID and stores
 * it, so the version is set only after construction. The constructor also stamps a full-load start
 * timestamp. Equality and hashing cover the identifying fields, the columns and the transient
 * wasDeleted flag, but not the version, timestamp, duplicate-name or compaction flags.
 */
package com.amazon.sct.nosqlextractor.structures.metadata;

import com.amazon.sct.nosqlextractor.services.Date;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * Representation of the table metadata
 */
public class TableMetadata implements Serializable {

    private static final long serialVersionUID = 63835813579970045L;
    private final String clusterKey;
    private final String keysSpaceName;
    private final String columnFamily;
    private final boolean duplicateCFName;
    private final List<ColumnMetadata> columns;
    private final Integer tableID;
    /**
     * Not final because build() assigns it after the constructor returns; it stays null when the
     * constructor is called directly.
     */
    private Integer metadataVersionID;
    private final Date fullLoadStartTimestamp;
    /**
     * Being transient, this reads back false after deserialization, which feeds into equals and
     * hashCode for a round-tripped instance.
     */
    private transient boolean wasDeleted;
    private boolean hasCompactionColumns;

    public boolean isDuplicateCFName() {
        return duplicateCFName;
    }

    @SuppressWarnings("WeakerAccess")
    public TableMetadata(Builder builder) {
        this.clusterKey = builder.clusterKey;
        this.keysSpaceName = builder.keysSpaceName;
        this.columnFamily = builder.columnFamily;
        this.duplicateCFName = builder.duplicateCFName;
        // Keeps the builder's list itself, not a copy, so later changes to that list show through
        // getColumns().
        this.columns = builder.columns;
        this.tableID = builder.tableID;
        // Subtracts tableID and then a random 0 to 4 from the current time. For example, tableID 3
        // and a draw of 2 give now minus 5 in Date's unit. A null tableID throws here on
        // intValue().
        this.fullLoadStartTimestamp = Date.noteCurrentTime().minus(tableID.intValue()).minus(
                new Random().nextInt(5));
        setHasCompactionColumns(builder.hasCompactionColumns);
    }

    public String getClusterKey() {
        return this.clusterKey;
    }

    public String getKeysSpaceName() {
        return this.keysSpaceName;
    }

    public String getColumnFamily() {
        return this.columnFamily;
    }

    public List<ColumnMetadata> getColumns() {
        return this.columns;
    }

    public Date getFullLoadStartTimestamp() {
        return this.fullLoadStartTimestamp;
    }

    @SuppressWarnings("unused")
    public Integer getTableID() {
        return this.tableID;
    }


    @SuppressWarnings("unused")
    public Integer getMetadataVersionID() {
        return this.metadataVersionID;
    }

    private void setMetadataVersionID(int metadataVersionID) {
        this.metadataVersionID = metadataVersionID;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        TableMetadata that = (TableMetadata) obj;
        // The timestamp and version ID are left out, so two instances built from the same input
        // compare equal despite their random timestamps.
        return wasDeleted == that.wasDeleted
                && Objects.equals(clusterKey, that.clusterKey)
                && Objects.equals(keysSpaceName, that.keysSpaceName)
                && Objects.equals(columnFamily, that.columnFamily)
                && Objects.equals(columns, that.columns)
                && Objects.equals(tableID, that.tableID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clusterKey, keysSpaceName, columnFamily, columns, wasDeleted,
                tableID);
    }

    @SuppressWarnings("unused")
    public static Builder getBuilder() {
        return new Builder();
    }


    public static class Builder {

        private String clusterKey;
        private String keysSpaceName;
        private String columnFamily;
        private List<ColumnMetadata> columns;
        private Integer tableID;
        /**
         * Not passed to TableMetadata; build() uses it only to get the version ID, so it must be
         * set first or build() throws NullPointerException.
         */
        private ObjectInfo info;
        private boolean duplicateCFName;
        private boolean hasCompactionColumns;

        @SuppressWarnings("WeakerAccess")
        public Builder setClusterKey(String clusterKey) {
            this.clusterKey = clusterKey;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        public Builder setKeysSpaceName(String keysSpaceName) {
            this.keysSpaceName = keysSpaceName;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        public Builder setColumnFamily(String columnFamily) {
            this.columnFamily = columnFamily;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        public Builder setColumns(List<ColumnMetadata> columns) {
            this.columns = columns;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        public Builder setTableID(Integer tableID) {
            this.tableID = tableID;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        public Builder setInfo(ObjectInfo info) {
            this.info = info;
            return this;
        }

        @SuppressWarnings({"UnusedReturnValue", "SameParameterValue"})
        public Builder setDuplicateCFName(boolean duplicateCFName) {
            this.duplicateCFName = duplicateCFName;
            return this;
        }

        @SuppressWarnings({"UnusedReturnValue"})
        public Builder setHasCompactionColumns(boolean hasCompactionColumns) {
            this.hasCompactionColumns = hasCompactionColumns;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        public TableMetadata build() {
            // These checks run only with assertions enabled; without them a null or empty column
            // list passes through. clusterKey is never checked and may be null.
            assert this.keysSpaceName != null;
            assert this.columnFamily != null;
            assert this.columns != null;
            assert !this.columns.isEmpty();
            assert tableID != null;

            TableMetadata metadata = new TableMetadata(this);
            // The finished instance is handed over, so getOrGenerateMetaVersion sees every field
            // except the version it is computing.
            metadata.setMetadataVersionID(
                    info.getOrGenerateMetaVersion(metadata)
            );
            return metadata;
        }

    }

    public boolean isHasCompactionColumns() {
        return hasCompactionColumns;
    }

    /**
     * Public and mutable after construction; it takes no part in equals or hashCode.
     */
    public void setHasCompactionColumns(boolean hasCompactionColumns) {
        this.hasCompactionColumns = hasCompactionColumns;
    }
}
