/*
 * Turns a node's list of table directory paths into shared ObjectInfo entries and records which
 * nodes hold each table. Subclasses gather the paths in run() and pass them to parseDataStructure.
 * That method builds an ObjectInfo per path and adds it to the set shared across nodes only when
 * its keyspace is not a system one and its table name is in the caller's list. Any entry equal to
 * the built ObjectInfo then gets the current node attached. Finally, every entry whose column
 * family name occurs more than once in the set is flagged.
 */
package com.amazon.sct.nosqlextractor.services.configuration.objectinfo;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AbstractPrepareObjectInfo implements Runnable {

  /**
   * Keyspace names that are never added to the result set.
   */
  static final List<String> SYSTEM_KS = Arrays.asList(
      "system", "system_schema", "system_auth", "system_distributed", "system_traces");
  /**
   * Empty as declared, so includingTable accepts every path.
   */
  static final List<String> INCLUDE_TABLES = Arrays.asList();

  void parseDataStructure(
      Context context,
      NodeInfo nodeInfo,
      Collection<String> dirTree, CopyOnWriteArraySet<ObjectInfo> objectsInfo,
      List<String> actualTables) {
    if (dirTree != null) {
      for (String element : dirTree) {
        // The table id provider returns 0 for every table.
        ObjectInfo info =
            ObjectInfo.getBuilderFromFile()
                .setPathToTableDir(new File(element))
                .setMetaVersionsProvider(context.getRestorer()::restoreMetadataVersion)
                .setTableIdProvider(cfInfo -> 0)
                .build();
        // The table name is the text after the second slash, so "/shop/orders" is matched against
        // actualTables as "orders".
        if (!objectsInfo.contains(info)
            && notSystemKeyspace(info.getKs())
            && actualTables.contains(
                element.substring(element.indexOf('/', 1) + 1, element.length()))) {
          objectsInfo.add(info);
        }
        // Runs even when info was not added, so a table already recorded from an earlier node
        // gains this node in its node list.
        objectsInfo.forEach(x -> {
          if (x.equals(info)) {
            x.getNodeList().add(nodeInfo);
          }
        });
      }
      // Runs over the whole shared set after each node, so duplicates found across nodes are
      // flagged too.
      markDuplicateCFName(objectsInfo);
      context.getLogger().TASK.writeDebug(
          "Data structure size %s for node ip:%s", dirTree.size(),
          nodeInfo.getIp());
    } else {
      // With no paths, nothing is added and no node is attached to any entry.
      context.getLogger().TASK.writeCriticalError("No data structure found on %s",
          nodeInfo.getNodeDataRoot());
    }
  }

  /**
   * Wrap for the include table parameters for processing.
   * <p>
   * If no tables or only an empty entry are specified, all tables are selected
   * </p>
   *
   * @param path key location path
   */
  protected boolean includingTable(final String path) {
    if (INCLUDE_TABLES.isEmpty()
        || (INCLUDE_TABLES.size() == 1 && INCLUDE_TABLES.contains(""))) {
      return true;
    }
    for (final String pathLink : INCLUDE_TABLES) {
      if (path.contains(pathLink)) {
        return true;
      }
    }
    return false;
  }

  protected boolean notSystemKeyspace(String ks) {
    return !SYSTEM_KS.contains(ks);
  }

  @Override
  public abstract void run();

  /**
   * The count includes the entry itself, so entries are flagged only when another entry has the
   * same cf. For example, ks1.users and ks2.users are both flagged, while a lone ks1.orders is
   * not.
   */
  private void markDuplicateCFName(CopyOnWriteArraySet<ObjectInfo> objectsInfo) {
    objectsInfo.stream()
        .filter(
            objectInfo ->
                objectsInfo.stream().filter(x -> x.getCf().equals(objectInfo.getCf())).count() > 1)
        .forEach(objectInfo -> objectInfo.setDuplicateCFName(true));
  }
}
