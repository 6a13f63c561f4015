/*
 * Table processor that extracts a table's SSTables and records its progress in the shared
 * processor state, so callers can poll it. mainExtraction checks that some node folder exists and
 * moves to EXTRACTION. It then either streams every main-folder file to the metadata and data
 * terminals or, when there are no files, emits only table metadata. backupsExtraction streams
 * backups-folder files to the CDC terminal. Each stream is bound to its node, table, file, per-IP
 * statistics accounter and file metadata, then closed after its terminals run.
 */
package com.amazon.sct.nosqlextractor.processor;

import com.amazon.sct.nosqlextractor.IpUtil;
import com.amazon.sct.nosqlextractor.SSHUtil;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class S3TableProcessor extends TableProcessor {

    protected S3TableProcessor(Builder builder) {
        super(builder);
    }

    @Override
    public Integer mixedExtraction() {
        // Main data first, then backups; the total adds the node counts of both passes.
        return mainExtraction() + backupsExtraction();
    }

    @Override
    public Integer mainExtraction() {
        // Throws DataAccessException before any state change when no node's reference folder
        // exists, leaving the state as it was.
        checkStatusOfDataSource();

        getLogger().TASK.writeInfo("Data extraction started." +
                        "Strategy %s." +
                        "Cassandra ks: %s cf: %s " +
                        "Data target: %s",
                ExtractionStrategy.MAIN_DATA,
                getObjectInfo().getKs(),
                getObjectInfo().getCf(),
                getObjectInfo().getPathToData());


        Map<NodeInfo, List<File>> activeCandidates = collectSSTables(ExtractionStrategy.MAIN_DATA);
        // The state moves to EXTRACTION only after listing, so getState still reports the previous
        // state while files are being collected.
        setState(TableProcessorState.EXTRACTION);

        // With no candidates, the only possible output is metadata taken from a backups-folder
        // file.
        if (activeCandidates.size() == 0) {
            processNoDataTable();
        } else {
            processSStableCandidates(activeCandidates);
        }

        // getState later turns this into COMPLETE once the S3 carrier queue is empty; an exception
        // from a stream above skips this line and leaves the state at EXTRACTION.
        setState(TableProcessorState.EXTRACTION_COMPLETE);
        // Count of contributing nodes, zero on the no-data path.
        return activeCandidates.size();

    }

    /**
     * Backups extraction sets EXTRACTION while it reads and EXTRACTION_COMPLETE when it is done.
     */
    @Override
    public Integer backupsExtraction() {

        getLogger().TASK.writeDebug("Data extraction started." +
                        "Strategy %s." +
                        "Cassandra ks: %s cf: %s " +
                        "Data target: %s",
                ExtractionStrategy.BACKUPS,
                getObjectInfo().getKs(),
                getObjectInfo().getCf(),
                getObjectInfo().getPathToData());

        // Collecting BACKUPS first runs callFlushOnNode for each node, then lists backups-folder
        // files that pass the backup border.
        Set<Map.Entry<NodeInfo, List<File>>> entries = collectSSTables(ExtractionStrategy.BACKUPS).entrySet();
        setState(TableProcessorState.EXTRACTION);

        getLogger().TASK.writeTrace("Extractor find %s sstables", entries.size());

        if (entries.size() > 0) {
            for (Map.Entry<NodeInfo, List<File>> candidate : entries) {
                for (File dataFile : candidate.getValue()) {
                    // Each file gets its own stream; the accounter is chosen by the node's IP, and
                    // close runs after the CDC terminal is done.
                    getDataStreamFor(dataFile)
                            .registerNodeInfo(candidate.getKey())
                            .registerObjectInfo(getObjectInfo())
                            .registerDataFile(dataFile)
                            .registerStatisticAccounter(getSlave().getAccounter(candidate.getKey().getIp()))
                            .registerMetadata(getDataProvider().getTableMetadata(getObjectInfo(), dataFile))
                            .asBackupsStream()
                            .cdcTerminal(getCdcTargetTerminal())
                            .close();
                }
            }
        }
        setState(TableProcessorState.EXTRACTION_COMPLETE);
        return entries.size();
    }


    private void processNoDataTable() {
        // Null when no node's backups folder yields a data file; then no metadata is written and
        // only the log line runs.
        File dataFile = findCandidateForExtractingMetadata();

        if (Objects.nonNull(dataFile)) {
            TableMetadata metadata = getDataProvider().getTableMetadata(getObjectInfo(), dataFile);
            if (getObjectInfo().notRegisteredVersion(metadata)) {
                getMetadataTargetTerminal().frame(metadata);
            }
        }

        getLogger().TASK.writeInfo("Data extraction completed." +
                        "No data was found!" +
                        "Strategy %s." +
                        "Cassandra ks: %s cf: %s " +
                        "Data target: %s",
                ExtractionStrategy.MAIN_DATA,
                getObjectInfo().getKs(),
                getObjectInfo().getCf(),
                getObjectInfo().getPathToData());
    }

    private void processSStableCandidates(Map<NodeInfo, List<File>> activeCandidates) {
        for (Map.Entry<NodeInfo, List<File>> candidate : activeCandidates.entrySet()) {
            for (File dataFile : candidate.getValue()) {
                // Same chain as the backups pass, but as a main stream feeding the metadata and
                // data terminals; getDataStreamFor waits here while the processor is stopped.
                getDataStreamFor(dataFile)
                        .registerNodeInfo(candidate.getKey())
                        .registerObjectInfo(getObjectInfo())
                        .registerDataFile(dataFile)
                        .registerStatisticAccounter(getSlave().getAccounter(candidate.getKey().getIp()))
                        .registerMetadata(getDataProvider().getTableMetadata(getObjectInfo(), dataFile))
                        .asMainStream()
                        .metadataTerminal(getMetadataTargetTerminal())
                        .dataTerminal(getDataTargetTerminal())
                        .close();
            }
        }

        getLogger().TASK.writeInfo("Data extraction successful completed." +
                        "Strategy %s." +
                        "Cassandra ks: %s cf: %s " +
                        "Data target: %s",
                ExtractionStrategy.MAIN_DATA,
                getObjectInfo().getKs(),
                getObjectInfo().getCf(),
                getObjectInfo().getPathToData());
    }

    /**
     * Flushes the table on remote nodes over SSH; the local host is skipped.
     */
    @Override
    protected void callFlushOnNode(NodeInfo nodeInfo, ObjectInfo objectInfo) {
        // Called once per node, before that node's files are listed, and only during BACKUPS
        // collection.
        if (!IpUtil.isLocalHost(nodeInfo)) {
            SSHUtil.executeFlushFor(nodeInfo, objectInfo);
        }
    }
}
