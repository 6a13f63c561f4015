/*
 * Table processor variant that streams a table's SSTable data files through the source data
 * provider into the terminals held by the base class. The main pass sends each file to the
 * metadata and data terminals and ends the data set frame once at the end. The backups pass sends
 * each backups-folder file to the metadata and CDC terminals. File discovery, pausing and stream
 * creation all come from TableProcessor, and flushing is a no-op here.
 * TableProcessor.Builder.build returns the S3 variant, not this one.
 */
package com.amazon.sct.nosqlextractor.processor;

import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DMSTableProcessor extends TableProcessor {

    protected DMSTableProcessor(Builder builder) {
        super(builder);
    }

    @Override
    public Integer mixedExtraction() {
        // Runs the main pass before the backups pass; each pass counts nodes with files, so a node
        // with both main and backups files counts twice in the sum.
        return mainExtraction() + backupsExtraction();
    }

    @Override
    public Integer mainExtraction() {
        getContext().getLogger().TASK.writeDebug("Data extraction started." +
                        "Strategy %s." +
                        "Cassandra ks: %s cf: %s " +
                        "Data target: %s",
                ExtractionStrategy.MAIN_DATA,
                getObjectInfo().getKs(),
                getObjectInfo().getCf(),
                getObjectInfo().getPathToData());


        // Only nodes with at least one data file left after filtering become keys, so an empty map
        // means there is nothing to extract.
        Map<NodeInfo, List<File>> candidates = collectSSTables(ExtractionStrategy.MAIN_DATA);
        for (Map.Entry<NodeInfo, List<File>> candidate : candidates.entrySet()) {
            for (File dataFile : candidate.getValue()) {
                // getDataStreamFor blocks here while the processor is stopped, so a pause takes
                // effect between files, not inside one.
                getDataStreamFor(dataFile)
                        .registerNodeInfo(candidate.getKey())
                        .registerObjectInfo(getObjectInfo())
                        .registerDataFile(dataFile)
                        .registerMetadata(getDataProvider().getTableMetadata(getObjectInfo(), dataFile))
                        .asMainStream()
                        .metadataTerminal(getMetadataTargetTerminal())
                        .signBeginDataFrame(getDataTargetTerminal())
                        .dataTerminal(getDataTargetTerminal());
            }
        }
        // The data set frame is ended once for the whole table, after every file has signed its
        // begin frame and written its data, and only when some node contributed files.
        if (!candidates.isEmpty()) {
            getDataTargetTerminal().endDataSetFrame();
        }
        // Returns the number of contributing nodes, not files: two nodes with three files each
        // give 2.
        return candidates.entrySet().size();
    }

    @Override
    public Integer backupsExtraction() {
        getContext().getLogger().TASK.writeDebug("Data extraction started." +
                        "Strategy %s." +
                        "Cassandra ks: %s cf: %s " +
                        "Data target: %s",
                ExtractionStrategy.BACKUPS,
                getObjectInfo().getKs(),
                getObjectInfo().getCf(),
                getObjectInfo().getPathToData());

        // Collecting with BACKUPS first calls callFlushOnNode for every node, which does nothing
        // in this class.
        Set<Map.Entry<NodeInfo, List<File>>> entries = collectSSTables(ExtractionStrategy.BACKUPS).entrySet();

        getContext().getLogger().TASK.writeTrace("Extractor find %s sstables", entries.size());

        if (entries.size() > 0) {
            // The loop iterates a fresh BACKUPS collection, while the count returned below comes
            // from the collection taken above.
            for (Map.Entry<NodeInfo, List<File>> candidate : collectSSTables(ExtractionStrategy.BACKUPS).entrySet()) {
                for (File dataFile : candidate.getValue()) {
                    getDataStreamFor(dataFile)
                            .registerNodeInfo(candidate.getKey())
                            .registerObjectInfo(getObjectInfo())
                            .registerDataFile(dataFile)
                            .registerMetadata(getDataProvider().getTableMetadata(getObjectInfo(), dataFile))
                            .asBackupsStream()
                            .metadataTerminal(getMetadataTargetTerminal())
                            .cdcTerminal(getCdcTargetTerminal());
                }
            }
        }
        return entries.size();
    }

    /**
     * Does nothing, so BACKUPS collection in this class lists the folders without any flush first.
     */
    @Override
    protected void callFlushOnNode(NodeInfo nodeInfo, ObjectInfo objectInfo) {
        /*NOP*/
    }
}
