/*
 * Gathers the table statistics of one keyspace and turns them into a per-node JSON report. Tables
 * are kept in a map sorted by table name and guarded by this instance's lock. getContainer(ip)
 * returns a Container only when at least one table holds data for that node. Its getKeySpace()
 * then walks a snapshot of the tables, emits one entry per table with data for the node, and sums
 * sizes and file counts into keyspace totals.
 */
package com.amazon.sct.nosqlextractor.statistics;

import com.amazon.sct.nosqlextractor.logger.util.FormatUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public class KeySpaceStatisticSlave implements Serializable {

    private static final long serialVersionUID = -8650407468091744858L;
    private String keyspaceName;

    /**
     * Sorted by table name, so tables are listed in name order in the report; adding a table whose
     * name is already present replaces the earlier entry.
     */
    private final TreeMap<String, TableStatisticSlave> components = new TreeMap<>();

    KeySpaceStatisticSlave(String keyspaceName) {
        setKeyspaceName(keyspaceName);
    }

    synchronized void addTableStatisticSlave(TableStatisticSlave table) {
        this.getComponents().put(table.getColumnFamilyName(), table);
    }

    /**
     * Returns null when no table has recorded anything for the ip; otherwise the Container
     * captures the keyspace name at that moment.
     */
    Container getContainer(String ip) {
        if (verify(ip)) {
            return new Container(ip);
        }

        return null;
    }

    /**
     * Asks every table for a snapshot of the node and keeps going after the first hit; true if any
     * table returned one, false for an empty map.
     */
    private synchronized boolean verify(String ip) {
        boolean res = false;
        for (TableStatisticSlave slave : getComponents().values()) {
            TableStatisticSlave.Container container = slave.getContainer(ip);
            if (container != null) {
                res = true;
            }
        }

        return res;
    }

    String getKeyspaceName() {
        return keyspaceName;
    }

    void setKeyspaceName(String keyspaceName) {
        this.keyspaceName = keyspaceName;
    }

    TreeMap<String, TableStatisticSlave> getComponents() {
        return components;
    }

    /**
     * The tables as they are now, taken under the lock that addTableStatisticSlave holds.
     */
    private synchronized List<TableStatisticSlave> getComponentsSnapshot() {
        return new ArrayList<>(components.values());
    }

    /**
     * Per-node view of the keyspace; its totals live in fields and are filled only by
     * buildKeyspace().
     */
    final class Container {

        private final String ip;

        private final String ksName;
        /**
         * Totals start at zero and are never reset, so each getKeySpace() call on the same
         * Container adds onto what earlier calls summed.
         */
        private Long ksProcessSize = 0L;
        private Long ksExtractionCsvSize = 0L;
        private Long ksCreatedFiles = 0L;
        private Long ksUploadedFilesS3 = 0L;
        private Long ksUploadedFilesS3Size = 0L;

        private Container(String ip) {
            this.ip = ip;
            this.ksName = getKeyspaceName();
        }

        /**
         * Sizes go through FormatUtils.byteToMb while row and file counts are written as strings;
         * processed rows appear only here, as the keyspace level keeps no row total.
         */
        private JsonObject accountTable(TableStatisticSlave.Container container) {
            JsonObject table = new JsonObject();

            table.addProperty("table_name", container.getCf());
            table.addProperty("processed_size_in_mb", FormatUtils.byteToMb(container.getProcessSize()));
            table.addProperty("extracted_csv_size_in_mb",
                    FormatUtils.byteToMb(container.getExtractionCsvSize()));
            table.addProperty("processed_rows", String.valueOf(container.getProcessRows()));
            table.addProperty("created_files", String.valueOf(container.getCreatedFiles()));
            table.addProperty("uploaded_files_s3",
                    String.valueOf(container.getUploadedFilesS3()));
            table.addProperty("uploaded_files_s3_in_mb",
                    FormatUtils.byteToMb(container.getUploadedFilesS3Size()));

            return table;
        }

        JsonElement getKeySpace() {
            return buildKeyspace();
        }

        private JsonObject buildKeyspace() {
            JsonObject keyspace = new JsonObject();
            JsonArray tables = new JsonArray();

            // Iterates a copy taken under the lock, so a table added meanwhile cannot disturb the
            // loop, and this lock is not held while each table takes its own lock in getContainer.
            for (TableStatisticSlave slave : getComponentsSnapshot()) {
                TableStatisticSlave.Container container = slave.getContainer(getIp());
                // Tables with no data for this node are left out of both the tables array and the
                // totals.
                if (container == null) {
                    continue;
                }

                tables.add(accountTable(container));
                setKsProcessSize(getKsProcessSize() + container.getProcessSize());
                setKsExtractionCsvSize(getKsExtractionCsvSize() + container.getExtractionCsvSize());
                setKsCreatedFiles(getKsCreatedFiles() + container.getCreatedFiles());
                setKsUploadedFilesS3(getKsUploadedFilesS3() + container.getUploadedFilesS3());
                setKsUploadedFilesS3Size((getKsUploadedFilesS3Size() + container.getUploadedFilesS3Size()));
            }

            keyspace.addProperty("processed_size_in_mb", FormatUtils.byteToMb(getKsProcessSize()));
            keyspace.addProperty("extracted_csv_size_in_mb", FormatUtils.byteToMb(getKsExtractionCsvSize()));
            // Keyspace counts are added as JSON numbers, unlike the per-table counts, which are
            // strings.
            keyspace.addProperty("created_files_by_ks", getKsCreatedFiles());
            keyspace.addProperty("uploaded_files_s3_by_ks", getKsUploadedFilesS3());
            keyspace.addProperty("uploaded_files_s3_by_ks_in_mb", FormatUtils.byteToMb(getKsUploadedFilesS3Size()));
            keyspace.add("tables", tables);

            return keyspace;
        }

        String getIp() {
            return ip;
        }

        String getKsName() {
            return ksName;
        }

        Long getKsProcessSize() {
            return ksProcessSize;
        }

        void setKsProcessSize(Long ksProcessSize) {
            this.ksProcessSize = ksProcessSize;
        }

        Long getKsExtractionCsvSize() {
            return ksExtractionCsvSize;
        }

        void setKsExtractionCsvSize(Long ksExtractionCsvSize) {
            this.ksExtractionCsvSize = ksExtractionCsvSize;
        }

        Long getKsCreatedFiles() {
            return ksCreatedFiles;
        }

        void setKsCreatedFiles(Long ksCreatedFiles) {
            this.ksCreatedFiles = ksCreatedFiles;
        }

        Long getKsUploadedFilesS3() {
            return ksUploadedFilesS3;
        }

        void setKsUploadedFilesS3(Long ksUploadedFilesS3) {
            this.ksUploadedFilesS3 = ksUploadedFilesS3;
        }

        Long getKsUploadedFilesS3Size() {
            return ksUploadedFilesS3Size;
        }

        void setKsUploadedFilesS3Size(Long ksUploadedFilesS3Size) {
            this.ksUploadedFilesS3Size = ksUploadedFilesS3Size;
        }

    }

    /**
     * Compares the name and the whole table map; TreeMap equality calls TableStatisticSlave.equals
     * on each table, which includes its node counters.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        KeySpaceStatisticSlave that = (KeySpaceStatisticSlave) obj;
        return Objects.equals(getKeyspaceName(), that.getKeyspaceName()) &&
                Objects.equals(getComponents(), that.getComponents());
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so the hash changes whenever any table's counters
        // change.
        return Objects.hash(getKeyspaceName(), getComponents());
    }

}
