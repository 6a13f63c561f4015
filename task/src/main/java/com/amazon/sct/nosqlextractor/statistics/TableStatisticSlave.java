/*
 * Collects extraction counters for one table, split by node ip. Instances come only from
 * getSlaveFor, which registers each new one with the context's statistic object. Workers record
 * created and uploaded files directly, or take an Accounter that sums processed bytes and rows
 * locally and folds them in with collectStatistic(). Every write to the node map goes through a
 * method synchronized on this instance. getContainer() copies one node's counters into a read-only
 * Container for reporting.
 */
package com.amazon.sct.nosqlextractor.statistics;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;
import com.amazon.sct.nosqlextractor.structures.dataset.DataSet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public final class TableStatisticSlave implements Serializable {

    private static final long serialVersionUID = -5916756860971570590L;
    private final String ks;
    private final String cf;
    /**
     * Starts equal to cf but, unlike cf, can be replaced; it is the key KeySpaceStatisticSlave
     * stores this table under, and equals and hashCode compare both.
     */
    private String columnFamilyName;

    /**
     * Maps node ip to its counters; a plain HashMap guarded by this instance's lock in the
     * synchronized methods.
     */
    private Map<String, NodeStatistic> nodesStatistic;


    private TableStatisticSlave(Context context, ObjectInfo info) {
        this.ks = info.getKs();
        this.cf = info.getCf();
        setColumnFamilyName(info.getCf());
        setNodesStatistic(new HashMap<>());

        // Registration happens inside construction, so each instance made by getSlaveFor is passed
        // to context.getStatistic().registration before it is returned.
        context.getStatistic().registration(this);
    }


    /**
     * Each call builds and registers a new slave; two calls for the same ObjectInfo yield two
     * separate instances with separate counters.
     */
    public static TableStatisticSlave getSlaveFor(Context context, ObjectInfo info) {
        return new TableStatisticSlave(context, info);
    }

    /**
     * Folds an Accounter's locally summed values into the node record under the lock, so the
     * Accounter itself can count without synchronization.
     */
    private synchronized void collectStatistic(Accounter accounter) {
        // The node record is created on the first value reported for an ip.
        NodeStatistic nodeStatistic = getOrGenerateNewStatistic(accounter.ip);

        // The Accounter's sums are not reset after folding, so calling collectStatistic() twice on
        // one Accounter adds its values twice, e.g. 100 processed bytes become 200.
        nodeStatistic.setProcessSize(nodeStatistic.getProcessSize() + accounter.processSize);
        nodeStatistic.setProcessRows(nodeStatistic.getProcessRows() + accounter.processRows);
    }

    /**
     * Each call counts one created file and adds its size, widened from int, to the node's CSV
     * byte total; e.g. two files of 500 and 300 bytes give createdFiles 2 and 800 bytes.
     */
    public synchronized void addToCreatedFiles(String ip, int size) {
        NodeStatistic nodeStatistic = getOrGenerateNewStatistic(ip);

        nodeStatistic.setCreatedFiles(nodeStatistic.getCreatedFiles() + 1);
        nodeStatistic.setExtractionCsvSize(nodeStatistic.getExtractionCsvSize() + size);
    }

    /**
     * Takes size before ip, the reverse of addToCreatedFiles; each call counts one upload and adds
     * its bytes.
     */
    public synchronized void addToUploadedFilesS3(int size, String ip) {
        NodeStatistic nodeStatistic = getOrGenerateNewStatistic(ip);

        nodeStatistic.setUploadedFilesS3(nodeStatistic.getUploadedFilesS3() + 1);
        nodeStatistic.setUploadedFilesS3Size(nodeStatistic.getUploadedFilesS3Size() + size);
    }

    /**
     * Not synchronized itself; all three callers hold this instance's lock, which the HashMap
     * needs for the get-then-put to stay consistent.
     */
    private NodeStatistic getOrGenerateNewStatistic(String ip) {
        NodeStatistic temp = getNodesStatistic().get(ip);

        if (temp != null) {
            return temp;
        }

        temp = new NodeStatistic();
        getNodesStatistic().put(ip, temp);

        return temp;
    }

    /**
     * Every call returns a new Accounter with zero counts, so values are not shared between
     * callers.
     */
    public Accounter getAccounter(String ip) {
        return new Accounter(ip);
    }

    /**
     * Null when the node has no record yet; the Container constructor runs while this lock is
     * held, so its copied fields come from one consistent state.
     */
    synchronized Container getContainer(String ip) {
        if (getNodesStatistic().get(ip) != null) {
            return new Container(ip);
        }

        return null;
    }

    /**
     * Getter method.
     *
     * @return keyspace name
     */
    String getKs() {
        return ks;
    }

    /**
     * Getter method.
     *
     * @return column family name
     */
    String getCf() {
        return cf;
    }

    /**
     * Getter method.
     *
     * @return table entity for mapping
     */
    String getColumnFamilyName() {
        return columnFamilyName;
    }

    /**
     * Setter method.
     *
     * @param columnFamilyName table entity for mapping
     */
    void setColumnFamilyName(String columnFamilyName) {
        this.columnFamilyName = columnFamilyName;
    }

    /**
     * Getter method.
     *
     * @return map with collected data by node
     */
    Map<String, NodeStatistic> getNodesStatistic() {
        return nodesStatistic;
    }

    /**
     * Setter method.
     *
     * @param nodesStatistic map with collected data by node
     */
    void setNodesStatistic(Map<String, NodeStatistic> nodesStatistic) {
        this.nodesStatistic = nodesStatistic;
    }

    /**
     * Immutable copy of one node's counters plus the table names; later updates to the node record
     * do not show in it.
     */
    class Container {
        private final String ks;
        private final String cf;
        private final Long processSize;
        private final Long extractionCsvSize;
        private final Long processRows;
        private final Long createdFiles;
        private final Long uploadedFilesS3;
        private final Long uploadedFilesS3Size;

        Container(String ip) {
            // Relies on the ip being present, which getContainer checks under the same lock just
            // before constructing.
            NodeStatistic statistic = getNodesStatistic().get(ip);
            this.ks = TableStatisticSlave.this.getKs();
            this.cf = TableStatisticSlave.this.getCf();
            this.processSize = statistic.getProcessSize();
            this.extractionCsvSize = statistic.getExtractionCsvSize();
            this.processRows = statistic.getProcessRows();
            this.createdFiles = statistic.getCreatedFiles();
            this.uploadedFilesS3 = statistic.getUploadedFilesS3();
            this.uploadedFilesS3Size = statistic.getUploadedFilesS3Size();
        }


        String getKs() {
            return ks;
        }

        String getCf() {
            return cf;
        }

        Long getProcessSize() {
            return processSize;
        }

        Long getExtractionCsvSize() {
            return extractionCsvSize;
        }

        Long getProcessRows() {
            return processRows;
        }

        Long getCreatedFiles() {
            return createdFiles;
        }

        Long getUploadedFilesS3() {
            return uploadedFilesS3;
        }

        Long getUploadedFilesS3Size() {
            return uploadedFilesS3Size;
        }

    }

    /**
     * NodeStatistic keeps Object's equals, so node maps compare equal only when both are empty or
     * hold the same record objects; instanceof suffices because the class is final.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof TableStatisticSlave)) {
            return false;
        }

        TableStatisticSlave slave = (TableStatisticSlave) obj;
        return Objects.equals(getKs(), slave.getKs()) &&
                Objects.equals(getCf(), slave.getCf()) &&
                Objects.equals(getColumnFamilyName(), slave.getColumnFamilyName()) &&
                Objects.equals(getNodesStatistic(), slave.getNodesStatistic());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getKs(), getCf(), getColumnFamilyName(), getNodesStatistic());
    }

    /**
     * Sums one worker's processed bytes and rows without locking; nothing reaches the shared node
     * record until collectStatistic() is called.
     */
    public class Accounter {
        private final String ip;

        private Long processSize = 0L;
        private Long processRows = 0L;

        public Accounter(String ip) {
            this.ip = ip;
        }

        public void addToProcessed(long processedSize) {
            this.processSize = this.processSize + processedSize;
        }

        public Consumer<DataSet> accountProcessedRows() {
            // The consumer updates this Accounter's field; it is not synchronized, so it should be
            // used from one thread at a time.
            return dataSet -> this.processRows = processRows + dataSet.getSize();
        }

        /**
         * Hands this Accounter to the owning slave, which adds its sums to the node record under
         * the slave's lock.
         */
        public void collectStatistic() {
            TableStatisticSlave.this.collectStatistic(this);
        }

    }

    /**
     * Counters for one node of one table, all starting at zero.
     */
    class NodeStatistic implements Serializable {

        private static final long serialVersionUID = -1776969207132157958L;

        private Long actualSize = 0L;
        private Long processSize = 0L;
        private Long extractionCsvSize = 0L;
        private Long processRows = 0L;
        private Long createdFiles = 0L;
        private Long uploadedFilesS3 = 0L;
        private Long uploadedFilesS3Size = 0L;

        /**
         * Sets all seven counters back to zero.
         */
        public void clear() {
            setActualSize(0L);
            setProcessSize(0L);
            setExtractionCsvSize(0L);
            setProcessRows(0L);
            setCreatedFiles(0L);
            setUploadedFilesS3(0L);
            setUploadedFilesS3Size(0L);
        }


        Long getActualSize() {
            return actualSize;
        }

        void setActualSize(Long actualSize) {
            this.actualSize = actualSize;
        }


        Long getProcessSize() {
            return processSize;
        }

        void setProcessSize(Long processSize) {
            this.processSize = processSize;
        }

        Long getExtractionCsvSize() {
            return extractionCsvSize;
        }

        void setExtractionCsvSize(Long extractionCsvSize) {
            this.extractionCsvSize = extractionCsvSize;
        }

        Long getProcessRows() {
            return processRows;
        }

        void setProcessRows(Long processRows) {
            this.processRows = processRows;
        }

        Long getCreatedFiles() {
            return createdFiles;
        }

        void setCreatedFiles(Long createdFiles) {
            this.createdFiles = createdFiles;
        }

        Long getUploadedFilesS3() {
            return uploadedFilesS3;
        }

        void setUploadedFilesS3(Long value) {
            this.uploadedFilesS3 = value;
        }

        Long getUploadedFilesS3Size() {
            return uploadedFilesS3Size;
        }

        void setUploadedFilesS3Size(Long value) {
            this.uploadedFilesS3Size = value;
        }

    }

}
