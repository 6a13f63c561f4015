/*
 * Shared base for per-table extraction: it owns the table's logger, statistics slave, source data
 * provider and the CDC, data and metadata terminals, and leaves the extraction passes and node
 * flushing to subclasses. collectSSTables walks the table's nodes, asks ExtractionStrategy for
 * data files in each node folder, then filters them by the backups storage marks and the
 * restorer's predicate. getDataStreamFor turns a file into a stream, but blocks after stop() until
 * resume(). One lock guards both the stop flag and the state, and getState promotes
 * EXTRACTION_COMPLETE to COMPLETE once the S3 carrier queue is empty. Instances are made only
 * through getBuilder().
 */
package com.amazon.sct.nosqlextractor.processor;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.datastream.FlowingStream;
import com.amazon.sct.nosqlextractor.exception.DataAccessException;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.processor.origin.DataProviderFactory;
import com.amazon.sct.nosqlextractor.processor.origin.SourceDataProvider;
import com.amazon.sct.nosqlextractor.processor.terminal.CDCTargetTerminal;
import com.amazon.sct.nosqlextractor.processor.terminal.DataTargetTerminal;
import com.amazon.sct.nosqlextractor.processor.terminal.MetadataTargetTerminal;
import com.amazon.sct.nosqlextractor.processor.terminal.TerminalProviderFactory;
import com.amazon.sct.nosqlextractor.statistics.TableStatisticSlave;
import com.amazon.sct.nosqlextractor.structures.FileStorageType;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;
import com.amazon.sct.nosqlextractor.utils.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public abstract class TableProcessor {

    private final Logger logger;
    private final ObjectInfo objectInfo;
    private final Context context;
    private final TableStatisticSlave slave;
    private final SourceDataProvider dataProvider;
    private final CDCTargetTerminal cdcTargetTerminal;
    private final DataTargetTerminal dataTargetTerminal;
    private final MetadataTargetTerminal metadataTargetTerminal;
    /**
     * Starts at NEW; setState and getState change it only while holding lock.
     */
    private volatile TableProcessorState state = TableProcessorState.NEW;

    /**
     * Constant filename predicates returned by the strategy borders: TRUE keeps every name, FALSE
     * keeps none.
     */
    private static final Predicate<String> TRUE = (s) -> true;
    private static final Predicate<String> FALSE = (s) -> false;
    /**
     * Pause flag: while it is true, callers of getDataStreamFor wait on lock until resume clears
     * it.
     */
    private volatile boolean stop = false;
    /**
     * Monitor for stop and state, and for the wait/notify pairing between getDataStreamFor and
     * resume.
     */
    private final Object lock = new Object();


    /**
     * Copies the builder's fields; the logger comes from the context, so builder.context must
     * already be set, which build() enforces.
     */
    TableProcessor(Builder builder) {
        logger = builder.context.getLogger();
        objectInfo = builder.objectInfo;
        context = builder.context;
        slave = builder.slave;
        dataProvider = builder.dataProvider;
        cdcTargetTerminal = builder.cdcTargetTerminal;
        dataTargetTerminal = builder.dataTargetTerminal;
        metadataTargetTerminal = builder.metadataTargetTerminal;

        logger.TASK.writeDebug("Table container is ready." +
                        "Cassandra ks: %s cf: %s",
                objectInfo.getKs(),
                objectInfo.getCf());
    }

    public Logger getLogger() {
        return logger;
    }

    public Context getContext() {
        return context;
    }

    public TableStatisticSlave getSlave() {
        return slave;
    }

    public SourceDataProvider getDataProvider() {
        return dataProvider;
    }

    public CDCTargetTerminal getCdcTargetTerminal() {
        return cdcTargetTerminal;
    }

    public DataTargetTerminal getDataTargetTerminal() {
        return dataTargetTerminal;
    }

    public MetadataTargetTerminal getMetadataTargetTerminal() {
        return metadataTargetTerminal;
    }

    public abstract Integer mixedExtraction();

    public abstract Integer mainExtraction();

    public abstract Integer backupsExtraction();

    /**
     * If pause command was executed before new DataFiles were requested, the method call must wait.
     * @param dataFile - reference to a file with data to extract
     * @return - instance of a data stream to extract data
     * @throws DataAccessException - thrown if data source file is not available
     */
    protected FlowingStream getDataStreamFor(File dataFile) throws DataAccessException {
        // Waiting under lock pairs with notifyAll in resume; the loop rechecks stop after each
        // wake-up, so a spurious wake cannot end the pause.
        synchronized (lock) {
            while (stop) {
                try {
                    // An interrupt is swallowed and the loop waits again, so only resume ends the
                    // pause.
                    lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        // The wait ends before the provider call, so a stop() issued now affects only later files;
        // an I/O failure is rethrown unchecked together with the file.
        try {
            return dataProvider.provideDataStream(context, dataFile);
        } catch (IOException e) {
            throw new DataAccessException(dataFile, e);
        }
    }

    public ObjectInfo getObjectInfo() {
        return objectInfo;
    }

    /**
     * Only nodes with at least one file after filtering get a key; nodes are visited in
     * getNodeList order, and each list keeps the strategy's ID order.
     */
    Map<NodeInfo, List<File>> collectSSTables(ExtractionStrategy strategy) {
        Map<NodeInfo, List<File>> result = new HashMap<>();

        for (NodeInfo nodeInfo : objectInfo.getNodeList()) {
            // Flushing happens only for BACKUPS, and before that node's files are listed.
            if (strategy == ExtractionStrategy.BACKUPS) {
                callFlushOnNode(nodeInfo, objectInfo);
            }
            for (File dataFile : collectNodeParticipants(nodeInfo, objectInfo, strategy)) {
                result.computeIfAbsent(nodeInfo, (nInfo) -> new ArrayList<>()).add(dataFile);
            }
        }
        return result;
    }

    protected abstract void callFlushOnNode(NodeInfo nodeInfo, ObjectInfo objectInfo);

    private File[] collectNodeParticipants(NodeInfo nodeInfo, ObjectInfo objectInfo, ExtractionStrategy strategy) {

        // The restorer's predicate for this node and table is applied last, after the backups
        // check.
        Predicate<File> restorePredicate = context
                .getRestorer()
                .getProcessedDataPredicate(nodeInfo, objectInfo);

        // Files that FileStorageType marks as backups pass only if their ID is strictly greater
        // than the mark stored for their parent folder: with mark 5, ID 5 is dropped and ID 6 is
        // kept. An unmarked folder defaults to Integer.MIN_VALUE, so every ID passes, and all
        // other files pass.
        Predicate<File> backupsPredicate = (candidate) ->
        {
            if (FileStorageType.getType(candidate).isBackups()) {
                return 0 < FileUtil.getID(candidate).compareTo(
                        objectInfo.getBackupsStorage().getOrDefault(
                                                                candidate.getParentFile(),
                                                                Integer.MIN_VALUE));
            }
            return true;
        };

        // The node's reference folder from objectInfo is the root that the strategy scans.
        return strategy
                .getDataFiles(objectInfo.collectNodeReferences(nodeInfo))
                .stream()
                .filter(backupsPredicate)
                .filter(restorePredicate)
                .toArray(File[]::new);
    }

    /**
     * The only way to construct a processor, since the Builder constructor is private.
     */
    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * Only blocks later getDataStreamFor calls; streams already handed out keep running.
     */
    public void stop() {
        synchronized (lock) {
            if (!stop) {
                stop = true;
            }
        }
    }

    /**
     * notifyAll wakes every waiting caller, and each one leaves its loop because stop is now
     * false.
     */
    public void resume() {
        synchronized (lock) {
            if (stop) {
                stop = false;
                lock.notifyAll();
            }
        }
    }

    /**
     * Completion is lazy. EXTRACTION_COMPLETE becomes COMPLETE only when the S3 carrier queue is
     * found empty at call time. The check and the write happen under the lock that setState holds.
     */
    public TableProcessorState getState() {
        synchronized (lock) {
            if (state == TableProcessorState.EXTRACTION_COMPLETE && context.getS3CarrierManager().queueSize() == 0) {
                state = TableProcessorState.COMPLETE;
            }
            return state;
        }
    }

    /**
     * Overwrites unconditionally, even over COMPLETE; the lock keeps it from interleaving with the
     * promotion in getState.
     */
    public void setState(TableProcessorState state) {
        synchronized (lock) {
            this.state = state;
        }
    }

    /**
     * Callers set only context and objectInfo; build derives everything else from them.
     */
    public static final class Builder {
        private Context context;
        private ObjectInfo objectInfo;
        private TableStatisticSlave slave;
        private SourceDataProvider dataProvider;
        private CDCTargetTerminal cdcTargetTerminal;
        private DataTargetTerminal dataTargetTerminal;
        private MetadataTargetTerminal metadataTargetTerminal;

        private Builder() {
        }

        public Builder setObjectInfo(ObjectInfo objectInfo) {
            this.objectInfo = objectInfo;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public TableProcessor build() {
            // Both are mandatory; a missing one fails here with NullPointerException before any
            // factory runs.
            Objects.requireNonNull(context);
            Objects.requireNonNull(objectInfo);

            // Reuses the statistics slave already registered for this keyspace and table, and
            // creates one only when none is found.
            slave = context.getStatistic().getTableSlave(objectInfo.getKs(), objectInfo.getCf());

            if (slave == null) {
                slave = TableStatisticSlave.getSlaveFor(context, objectInfo);
            }

            // Each build gets its own provider and three terminals, all tied to the context's
            // storage and this table.
            dataProvider = DataProviderFactory.getNewDataProvider();
            cdcTargetTerminal = TerminalProviderFactory.getNewCDCTerminal(
                    context,
                    context.getStorage(),
                    objectInfo);
            dataTargetTerminal = TerminalProviderFactory.getNewDataTerminal(
                    context,
                    context.getStorage(),
                    objectInfo);

            metadataTargetTerminal = TerminalProviderFactory.getNewMetadataTerminal(
                    context,
                    context.getStorage(),
                    objectInfo);

            // Always builds the S3 variant.
            return new S3TableProcessor(this);

        }
    }

    /**
     * Selects SSTable data files from a table's main folder and its "backups" subfolder.
     */
    enum ExtractionStrategy {
        MAIN_DATA,
        BACKUPS,
        MIXED;

        /**
         * MAIN_DATA reads only the folder itself, BACKUPS only its backups subfolder, and MIXED
         * both, main files first; each part is sorted by ID. The method is synchronized on the
         * enum constant, so concurrent calls for the same strategy run one at a time.
         */
        synchronized List<File> getDataFiles(File referenceDir) {
            List<File> result = new ArrayList<>();

            if (this != BACKUPS) {
                result.addAll(collectDataFilesFrom(referenceDir, getBorder(referenceDir)));
            }

            if (this != MAIN_DATA) {
                File backups = new File(referenceDir, "backups");
                if (backups.exists()) {
                    result.addAll(collectDataFilesFrom(backups, getBackupBorder(referenceDir)));
                }
            }
            return result;
        }

        private FilenameFilter dataFilesValidator = new FilenameFilter() {
            // Accepts names made of optional dash-ended segments not ending in _idx, then a
            // two-character token, a numeric ID and optional big- segments before Data.db, as in
            // mc-12-big-Data.db.
            private final Pattern pattern = Pattern.compile("^(.+(?<!_idx)-)*\\w{2}-\\d+-(big-)*Data.db$");

            @Override
            public boolean accept(File directory, String name) {
                // The cheap suffix check runs before the regex; with the ^ and $ anchors, find()
                // still needs the whole name to match.
                return name.endsWith("-Data.db") && pattern.matcher(name).find();
            }
        };

        public FilenameFilter getDataFilesValidator() {
            return dataFilesValidator;
        }

        /**
         * Main folder has a border - it should not contain backups folder candidates.
         *
         * @return - border to skip files whose IDs are also present in the backups folder.
         */
        private Predicate<String> getBorder(File referenceDir) {
            File backupsFolder = new File(referenceDir, "backups");
            File[] backups = backupsFolder.listFiles(dataFilesValidator);

            // listFiles returns null for a missing folder, so both checks cover that case, and
            // with no backups files every main file passes. Example: backups IDs {3, 4} and main
            // IDs {1, 2, 3, 4} leave main files 1 and 2.
            if (backupsFolder.exists() && backups != null && backups.length != 0) {
                List<Integer> backupsIndexes = collectIndexes(backups);
                return (name) -> !backupsIndexes.contains(FileUtil.getID(name));
            }
            return TRUE;
        }

        /**
         * Only backups candidates with an ID at or above the lowest ID shared with the main folder
         * pass, since the main folder pass leaves out every shared ID.
         * If no ID is shared, all pass; if either folder has no data files, none pass.
         */
        private Predicate<String> getBackupBorder(File referenceDir) {
            File backupsFolder = new File(referenceDir, "backups");
            File[] backups = backupsFolder.listFiles(dataFilesValidator);

            if (backups == null || backups.length == 0) {
                return FALSE;
            }

            File[] mainFiles = referenceDir.listFiles(dataFilesValidator);

            if (mainFiles == null || mainFiles.length == 0) {
                return FALSE;
            }

            // Example: backups IDs {3, 4, 5} and main IDs {1, 2, 3, 4} share {3, 4}, so the border
            // is 3. Backups 3, 4 and 5 pass while the main pass yields 1 and 2, so each ID is read
            // once.
            List<Integer> backupsIndexes = collectIndexes(backups);
            backupsIndexes.retainAll(collectIndexes(mainFiles));

            // Sorting puts the smallest shared ID first, where get(0) picks it up.
            backupsIndexes.sort(Integer::compareTo);

            if(backupsIndexes.isEmpty()) {
                return TRUE;
            }

            int backupBorder = backupsIndexes.get(0);
            return (name) -> FileUtil.getID(name) >= backupBorder;
        }

        /**
         * Collects IDs in array order; duplicates are kept, which does not change the result of
         * contains or retainAll.
         */
        private List<Integer> collectIndexes(File[] files) {
            List<Integer> indexes = new ArrayList<>();
            for (File file : files) {
                indexes.add(FileUtil.getID(file));
            }
            return indexes;
        }

        private List<File> collectDataFilesFrom(File referenceDir, Predicate<String> additionalFilter) {
            File[] result = referenceDir.listFiles(
                    (dir, name) -> dataFilesValidator.accept(dir, name) && additionalFilter.test(name));

            // listFiles gives null when the folder is not a directory or cannot be read, and that
            // becomes an empty list.
            if (result == null) {
                return Collections.emptyList();
            }

            // Ascending ID order decides which file is found first and the order in which streams
            // are opened.
            Arrays.parallelSort(result, Comparator.comparing(FileUtil::getID));
            return Arrays.asList(result);
        }
    }


    /**
     * Scans nodes in list order and returns the lowest-ID backups-folder data file of the first
     * node that has one, or null. It skips the backups marks and the restorer filter used by
     * collectSSTables.
     */
    File findCandidateForExtractingMetadata() {
        for (NodeInfo info : objectInfo.getNodeList()) {
            Optional<File> dataCandidate = ExtractionStrategy
                    .BACKUPS
                    .getDataFiles(objectInfo.collectNodeReferences(info))
                    .stream()
                    .findFirst();
            if (dataCandidate.isPresent()) {
                return dataCandidate.get();
            }
        }
        return null;
    }

    /**
     * Reports each node's total size in bytes of its main-folder data files; unlike
     * collectSSTables, it applies no backups marks or restorer filter.
     */
    public void estimateDataSize() {
        for (NodeInfo info : objectInfo.getNodeList()) {
            context.getStatistic().evaluateDataTotalSize(info,
                    ExtractionStrategy
                            .MAIN_DATA
                            .getDataFiles(objectInfo.collectNodeReferences(info))
                            .stream()
                            .mapToLong(File::length)
                            .sum());
        }
    }

    /**
     * Passes as soon as any node's reference folder exists; throws DataAccessException for the
     * table when none does, including when the node list is empty.
     */
    void checkStatusOfDataSource() {
        for (NodeInfo info : objectInfo.getNodeList()) {
            if (objectInfo.collectNodeReferences(info).exists()) {
                return;
            }
        }
        throw new DataAccessException(objectInfo);
    }

}
