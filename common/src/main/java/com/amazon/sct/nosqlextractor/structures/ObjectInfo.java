/*
 * Describes one table, identified by ks and cf, with its data path, the nodes that hold it, a
 * table id, and a registry that maps TableMetadata to version numbers. ComponentBuilder builds it
 * from explicit parts, while FileBuilder derives ks and cf from a table directory and then
 * delegates to ComponentBuilder. The constructor calls two providers with the new object to seed
 * the version registry and the table id, and the next generated version starts one above the
 * largest seeded value. notRegisteredVersion and getOrGenerateMetaVersion are synchronized and
 * share that registry and counter. Equality and hashing use ks and cf only.
 */
package com.amazon.sct.nosqlextractor.structures;

import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class ObjectInfo {
    private final String clusterName;
    private final String ks;
    private final String cf;
    private final File pathToData;
    /**
     * Entries are deduplicated by NodeInfo equality (ip and port), so adding two nodes with the
     * same endpoint keeps one.
     */
    private final Set<NodeInfo> nodeList = new HashSet<>();
    private boolean duplicateCFName;
    private final Integer tableId;
    /**
     * Holds metadata already seen and its version number; it is read and written only inside the
     * synchronized methods below.
     */
    private final Map<TableMetadata, Integer> metadataStorage = new HashMap<>();
    private final Map<File, Integer> backupsStorage = new HashMap<>();
    /**
     * Holds the next version number that getOrGenerateMetaVersion hands out for unseen metadata.
     */
    private final AtomicInteger metadataID;

    private static final String BACKUPS_SUB_DIR = "backups";
    private static final String SNAPSHOT_SUB_DIR = "snapshots";
    private static final String SECONDARY_INDEX_NAME_SEPARATOR = ".";

    /**
     * Sets ks, cf and path before calling the providers because they receive this and may read
     * them; tableId and nodeList are still null or empty at that point. providerVersion must be
     * non-null, and ComponentBuilder.build supplies an empty default for it but not for
     * providerId.
     */
    public ObjectInfo(ComponentBuilder builder) {
        Objects.requireNonNull(builder);
        this.clusterName = builder.clusterName;
        this.ks = builder.ks;
        this.cf = builder.cf;
        this.pathToData = builder.pathToData;
        metadataStorage.putAll(builder.providerVersion.apply(this));
        // Example: seeded versions {A=3, B=7} start the counter at 8; an empty seed map starts it
        // at 1.
        metadataID = new AtomicInteger(metadataStorage.values().stream().max(Integer::compareTo).orElse(0) + 1);
        tableId = builder.providerId.apply(this);
    }

    public void setNodeList(Set<NodeInfo> nodeList) {
        // Adds to the existing set rather than replacing it, so repeated calls accumulate nodes.
        this.nodeList.addAll(nodeList);
    }

    public String getClusterName() {
        return clusterName;
    }

    /**
     * Returns the internal set itself, so changes made by callers change this object.
     */
    public Set<NodeInfo> getNodeList() {
        return nodeList;
    }

    public Integer getTableId() {
        return tableId;
    }

    public String getKs() {
        return ks;
    }

    public String getCf() {
        return cf;
    }

    public File getPathToData() {
        return pathToData;
    }

    public Map<File, Integer> getBackupsStorage() {
        return backupsStorage;
    }

    public boolean isDuplicateCFName() {
        return duplicateCFName;
    }

    public void setDuplicateCFName(boolean duplicateCFName) {
        this.duplicateCFName = duplicateCFName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ObjectInfo that = (ObjectInfo) o;
        // Cluster name, path, nodes and table id are ignored, so the same ks and cf from different
        // directories compare equal.
        return Objects.equals(ks, that.ks) && Objects.equals(cf, that.cf);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ks, cf);
    }

    public String getFullName() {
        return ks + '.' + cf;
    }

    @Override
    public String toString() {
        return "ObjectInfo{" + "KS='" + ks + '\'' + ", CF='" + cf + '\'' + ", pathToData=" + pathToData
                               + '}' + System.lineSeparator();
    }

    /**
     * Builds one path per node by joining that node's remote data root with pathToData; the order
     * follows HashSet iteration and has no meaning. Example: root "/data" and path "ks1/t1" give
     * "/data/ks1/t1".
     */
    public File[] collectReferences() {
        File[] result = new File[nodeList.size()];
        NodeInfo[] nodeLists = nodeList.toArray(new NodeInfo[nodeList.size()]);
        for (int i = 0; i < nodeList.size(); i++) {
            result[i] = new File(nodeLists[i].getNodeDataRoot(), getPathToData().toString());
        }
        return result;
    }

    /**
     * Unlike collectReferences, this uses the node's local data root, and the node must be in
     * nodeList under ip-and-port equality, otherwise it throws UnsupportedOperationException.
     */
    public File collectNodeReferences(NodeInfo info) {
        if (!nodeList.contains(info))
            throw new UnsupportedOperationException("There are no entries for the current table on the given node!"
                                                            + info);
        return new File(info.getLocalDataRoot(), getPathToData().toString());
    }

    /**
     * The lookup and the insertion happen under one lock, so among concurrent callers with equal
     * metadata only one gets true; the stored number comes from the metadata itself, not from the
     * counter.
     */
    public synchronized boolean notRegisteredVersion(TableMetadata metadata) {
        if (metadataStorage.containsKey(metadata)) return false;
        metadataStorage.put(metadata, metadata.getMetadataVersionID());
        return true;
    }

    /**
     * A known entry returns its stored number; otherwise it returns the counter value without
     * recording it, so an unseen entry gets 8, then 9 on the next call, until notRegisteredVersion
     * stores it.
     */
    public synchronized Integer getOrGenerateMetaVersion(TableMetadata metadata) {
        Integer key = metadataStorage.get(metadata);
        if (key != null) return key;
        return metadataID.getAndIncrement();
    }

    public static FileBuilder getBuilderFromFile() {
        return new FileBuilder();
    }

    public static ComponentBuilder getComponentBuilder() {
        return new ComponentBuilder();
    }

    public static class ComponentBuilder {

        private Function<ObjectInfo, Map<TableMetadata, Integer>> providerVersion;
        private Function<ObjectInfo, Integer> providerId;
        private String clusterName;
        private String ks;
        private String cf;
        private File pathToData;

        public ComponentBuilder setClusterName(String clusterName) {
            this.clusterName = clusterName;
            return this;
        }

        public ComponentBuilder setKs(String ks) {
            this.ks = ks;
            return this;
        }

        public ComponentBuilder setCf(String cf) {
            this.cf = cf;
            return this;
        }

        public ComponentBuilder setPathToData(File pathToData) {
            this.pathToData = pathToData;
            return this;
        }

        public ComponentBuilder setMetaVersionsProvider(Function<ObjectInfo, Map<TableMetadata, Integer>> provider) {
            this.providerVersion = provider;
            return this;
        }

        public ComponentBuilder setTableIdProvider(Function<ObjectInfo, Integer> providerId) {
            this.providerId = providerId;
            return this;
        }

        /**
         * Fills in an empty cluster name and an empty version provider; the asserts run only when
         * assertions are enabled, so otherwise a null ks, cf or path reaches the constructor.
         */
        public ObjectInfo build() {
            if (clusterName == null) clusterName = "";
            if (providerVersion == null) {
                this.providerVersion = (info) -> new HashMap<>();
            }
            assert ks != null;
            assert cf != null;
            assert pathToData != null;
            return new ObjectInfo(this);
        }

    }

    public static class FileBuilder {
        private File pathToTableDir;
        private Function<ObjectInfo, Map<TableMetadata, Integer>> providerVersion;
        private Function<ObjectInfo, Integer> providerId;

        public FileBuilder setPathToTableDir(File pathToTableDir) {
            this.pathToTableDir = pathToTableDir;
            return this;
        }

        public FileBuilder setMetaVersionsProvider(Function<ObjectInfo, Map<TableMetadata, Integer>> provider) {
            this.providerVersion = provider;
            return this;
        }

        public FileBuilder setTableIdProvider(Function<ObjectInfo, Integer> providerId) {
            this.providerId = providerId;
            return this;
        }

        /**
         * Example: ".../ks1/t1-ab12/.t1_idx" gives cf "t1.t1_idx"; ".../ks1/t1-ab12/backups" and
         * ".../ks1/t1-ab12/snapshots/s1" both give cf "t1"; ks is "ks1" in each case. pathToData
         * keeps the original directory.
         */
        public ObjectInfo build() {
            assert pathToTableDir != null;
            // Handle backups and snapshots regarding directories
            File cfDirectory = pathToTableDir;
            // Handle secondary indexes regarding directories
            String indexName = "";
            if (cfDirectory.getName().startsWith(SECONDARY_INDEX_NAME_SEPARATOR)) {
                indexName = cfDirectory.getName();
                // Get the '<parent_table_name>-<uuid>' folder
                cfDirectory = cfDirectory.getParentFile();
            }
            // A backups directory sits directly under the table directory, and a snapshot
            // directory is one level deeper under the snapshots directory, so these steps climb
            // one or two levels.
            if (cfDirectory.getName().equals(BACKUPS_SUB_DIR)) {
                cfDirectory = cfDirectory.getParentFile();
            } else if (cfDirectory.getParentFile().getName().equals(SNAPSHOT_SUB_DIR)) {
                cfDirectory = cfDirectory.getParentFile().getParentFile();
            }
            // cf is the directory name up to its first hyphen, or the whole name if it has none,
            // followed by any index name; ks is the parent directory's name.
            return ObjectInfo.getComponentBuilder().setCf(cfDirectory.getName().split("-")[0] + indexName)
                                   .setKs(cfDirectory.getParentFile().getName()).setPathToData(pathToTableDir)
                                   .setMetaVersionsProvider(providerVersion).setTableIdProvider(providerId).build();
        }
    }

}
