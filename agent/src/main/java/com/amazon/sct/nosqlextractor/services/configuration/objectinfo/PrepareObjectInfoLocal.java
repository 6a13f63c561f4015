/*
 * Scans one node's data root on the local filesystem for keyspace and table directories, then
 * feeds them to the shared parsing in AbstractPrepareObjectInfo. run() first sets the Cassandra
 * system properties for this node, including the storage directory, and marks the node's OS as not
 * detected. It then lists the paths as "/keyspace/table" strings and merges them into the set
 * passed in by the caller. The caller owns that set and shares it across nodes, so this class only
 * adds to it.
 */
package com.amazon.sct.nosqlextractor.services.configuration.objectinfo;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazon.sct.nosqlextractor.structures.OSInfo;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PrepareObjectInfoLocal extends AbstractPrepareObjectInfo {

  private Context context;
  private NodeInfo nodeInfo;
  /**
   * The caller's shared result set; entries from earlier nodes may already be present.
   */
  private CopyOnWriteArraySet<ObjectInfo> objectsInfo;
  /**
   * Table names accepted for this node; paths whose table part is absent here are not added.
   */
  private List<String> actualTables;

  PrepareObjectInfoLocal(
      Context context,
      NodeInfo nodeInfo,
      CopyOnWriteArraySet<ObjectInfo> objectsInfo,
      List<String> actualTables) {
    this.context = context;
    this.nodeInfo = nodeInfo;
    this.objectsInfo = objectsInfo;
    this.actualTables = actualTables;
  }

  @Override
  public void run() {
    // Repeats the properties set by ObjectInfoProvider.prepare and adds cassandra.storagedir, so
    // the task also works when started without that call.
    System.setProperty(
        "cassandra.config",
        "file:///"
            + Objects.requireNonNull(
                nodeInfo.getLocalConfigPath(),
                "It is necessary to describe the path to the cassandra configuration file. Use the "
                    + "\"cassandra_config\" key in the extractor configuration file!"));
    // A null data root fails here with a message naming the "cassandra_storagedir" key.
    System.setProperty(
        "cassandra.storagedir",
        Objects.requireNonNull(
            nodeInfo.getLocalDataRoot(),
            "It is necessary to describe the path to the cassandra data root. "
                + "Use the \"cassandra_storagedir\" key in the extractor configuration file!"));
    System.setProperty("extractor.access.strategy", NodeFilesLocation.LOCAL.toString());
    System.setProperty(
        "cassandra.config.loader",
        "com.amazon.sct.nosqlextractor.processor.origin.adapter.CassandraConfigLoader");
    System.setProperty("cassandra.config.provider", nodeInfo.getIp());
    System.setProperty(
        "cassandra-rackdc.properties",
        "file:///" + Objects.requireNonNull(
            nodeInfo.getLocalConfigPath().replace("cassandra.yaml",
                "cassandra-rackdc.properties"),
            "It is necessary to describe the path to the cassandra cassandra-rackdc.properties "
                + "file. Use the \"cassandra_config\" key in the extractor configuration file!"));

    // Replaces any OS type detected earlier over SSH.
    nodeInfo.setOsInfo(OSInfo.NO_DETECT);

    parseDataStructure(context, nodeInfo, readDataStructure(), objectsInfo, actualTables);
  }

  /**
   * Returns a set, so a keyspace/table pair appears at most once.
   */
  private Set<String> readDataStructure() {
    final Set<String> result = new HashSet<>();
    final File keyStorage = new File(nodeInfo.getLocalDataRoot());
    // File.list returns null when the data root is not a readable directory, which raises the
    // "Data storage was empty!" error.
    for (String keySpaceName :
        Stream.of(Objects.requireNonNull(keyStorage.list(), "Data storage was empty!"))
            .filter(this::notSystemKeyspace)
            .collect(Collectors.toList())) {
      final File keySpace = new File(keyStorage, keySpaceName);
      final String[] cf = keySpace.list();
      // A null listing means the entry is not a listable directory; it is logged and skipped.
      if (cf == null) {
        context.getLogger().TASK.writeTrace("KeySpace %s - empty", keySpace);
        continue;
      }
      for (String columnFamilyName : cf) {
        // For example, keyspace "shop" with table directory "orders" gives "/shop/orders".
        // parseDataStructure later relies on this two-slash shape.
        final String candidate = "/" + keySpaceName + "/" + columnFamilyName;
        if (this.includingTable(candidate)) {
          result.add(candidate);
        }
      }
    }
    return result;
  }
}
