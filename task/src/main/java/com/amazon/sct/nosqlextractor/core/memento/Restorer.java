/*
 * Restores an earlier run's saved state in the constructor. It reads the task state and statistics
 * files, walks the metadata and data folders recursively, and loads two JSON files from the data
 * storage, decrypting them unless encryption is off. All later calls only query what was loaded,
 * so the object must be built before the new run changes those files. Data corteges feed three
 * queries: which files to skip, the saved metadata versions, and the highest record IDs.
 */
package com.amazon.sct.nosqlextractor.core.memento;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.core.TaskState;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.security.CryptographicManager;
import com.amazon.sct.nosqlextractor.service.settings.TaskSettings;
import com.amazon.sct.nosqlextractor.statistics.StatisticEngine;
import com.amazon.sct.nosqlextractor.structures.FileStorageType;
import com.amazon.sct.nosqlextractor.structures.MementoDataCortege;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;
import com.amazon.sct.nosqlextractor.utils.FileUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads, once, what the caretaker saved of an earlier run of the task, and the mapping files it
 * left in the data storage, before the new run writes over them.
 */
public final class Restorer {

    private static final String SLASH = Memento.SLASH;
    private final Logger logger;
    /**
     * Stays CREATING when there is no saved state, or when reading it gives null.
     */
    private TaskState taskState = TaskState.CREATING;
    /**
     * Stays null when no statistics file exists.
     */
    private StatisticEngine statisticEngine;
    private final List<TableMetadata> metadata = new ArrayList<>();
    private final List<MementoDataCortege> data = new ArrayList<>();
    private final JsonObject metadataJsonStorage;
    /**
     * Each of the two JSON fields is null when its file is missing or cannot be read or parsed.
     */
    private final JsonObject tableMappingStorage;

    public static Restorer of(Context context) {
        return new Restorer(context);
    }

    private Restorer(Context context) {
        this.logger = context.getLogger();
        TaskSettings settings = context.getSettings();
        File storage = settings.getMemento_storage();
        File state = new File(storage, TaskStatusMemento.PATH);
        if (state.exists()) {
            taskState = Objects.requireNonNullElse(Memento.getTaskState(state, logger), taskState);
        }
        File statistic = new File(storage, StatisticEngineMemento.PATH);
        if (statistic.exists()) {
            statisticEngine = Memento.getStatisticEngine(statistic, logger);
        }
        for (File file : files(new File(storage, MetadataMemento.FOLDER))) {
            metadata.add(Memento.deserialize(file, logger));
        }
        for (File file : files(new File(storage, DataMemento.FOLDER))) {
            data.add(Memento.unwrap(file, logger));
        }
        // Files whose reading gave null are dropped only after both walks, so neither list ever
        // holds null entries for the queries below.
        metadata.removeIf(Objects::isNull);
        data.removeIf(Objects::isNull);
        metadataJsonStorage = readJson(settings, "Defining-External-Tables.json");
        tableMappingStorage = readJson(settings, "Table-mapping.json");
    }

    private List<File> files(File folder) {
        // A folder that was never written means an empty result, not an error.
        if (!folder.exists()) {
            return new ArrayList<>();
        }
        // Walks every level below the folder, because metadata and data files sit several folders
        // deep under it.
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            return paths.filter(Files::isRegularFile).map(Path::toFile).collect(Collectors.toList());
        } catch (IOException e) {
            logger.MEMENTO.writeCriticalError(e);
            return new ArrayList<>();
        }
    }

    private JsonObject readJson(TaskSettings settings, String name) {
        File file = new File(settings.getData_storage(), name);
        if (!file.exists()) {
            return null;
        }
        try {
            byte[] body = Files.readAllBytes(file.toPath());
            // Encrypted storage is decrypted under the key name "data.master". Any failure here,
            // in decryption or in JSON parsing, is logged and turns into null.
            if (!settings.isShould_not_encrypt()) {
                body = new CryptographicManager().decryptDataToByteArray("data.master", body);
            }
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            logger.MEMENTO.writeCriticalError(e);
            return null;
        }
    }

    public TaskState getTaskState() {
        return taskState;
    }

    public StatisticEngine getStatisticEngine() {
        return statisticEngine;
    }

    public JsonObject getMetadataJsonStorage() {
        return metadataJsonStorage;
    }

    public JsonObject getTableMappingStorage() {
        return tableMappingStorage;
    }

    private Stream<MementoDataCortege> dataOf(ObjectInfo info) {
        // Matches by keyspace and table only, not by node; each caller decides whether the node
        // matters.
        return data.stream().filter(cortege -> cortege.getKS().equals(info.getKs()) && cortege.getCF().equals(info.getCf()));
    }

    /**
     * @return true for a data file of the node and table that an earlier run did not process
     */
    public Predicate<File> getProcessedDataPredicate(NodeInfo node, ObjectInfo info) {
        // Builds keys of storage type and file ID for this node alone. A cortege of another node
        // with the same ID does not hide this node's file.
        Set<String> processed = dataOf(info)
                .filter(cortege -> cortege.getIP().equals(node.getIp()))
                .map(cortege -> cortege.getStorageType() + SLASH + cortege.getCassandraId())
                .collect(Collectors.toSet());
        // A file whose type and ID form a key already in the set tests false and is skipped. Every
        // other file passes.
        return file -> !processed.contains(FileStorageType.getType(file) + SLASH + FileUtil.getID(file));
    }

    public Map<TableMetadata, Integer> restoreMetadataVersion(ObjectInfo info) {
        Map<TableMetadata, Integer> versions = new HashMap<>();
        for (TableMetadata each : metadata) {
            // Keys are whole TableMetadata objects mapped to their version IDs; a table with no
            // saved versions gives an empty map.
            if (each.getKeysSpaceName().equals(info.getKs()) && each.getColumnFamily().equals(info.getCf())) {
                versions.put(each, each.getMetadataVersionID());
            }
        }
        return versions;
    }

    public long getMainDataRecordID(ObjectInfo info) {
        return lastRecordID(info, FileStorageType.MAIN);
    }

    public long getCDCDataRecordID(ObjectInfo info) {
        return lastRecordID(info, FileStorageType.BACKUPS);
    }

    private long lastRecordID(ObjectInfo info, FileStorageType type) {
        // Takes the largest sub ID over every node's corteges of that type: lists [3, 4] and [9]
        // give 9, and no corteges give 0.
        return dataOf(info).filter(cortege -> cortege.getStorageType() == type)
                .flatMap(cortege -> cortege.getSubIdList().stream())
                .mapToLong(Integer::longValue).max().orElse(0L);
    }
}
