/*
 * Collects table information from every configured target node into one set. For each node,
 * prepare first detects the OS over SSH for non-local nodes and points the process-wide Cassandra
 * system properties at that node's files. A PrepareObjectInfoLocal task then fills the shared
 * result set. Each task is awaited before the next node starts, so one node's properties are never
 * replaced while another node's scan is running.
 */
package com.amazon.sct.nosqlextractor.services.configuration.objectinfo;

import com.amazon.sct.nosqlextractor.IpUtil;
import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.processor.origin.DataProviderFactory;
import com.amazon.sct.nosqlextractor.services.configuration.ssh.SSHClient;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

public final class ObjectInfoProvider {

  private ObjectInfoProvider() {
  }

  /**
   * Returned data structure.
   *
   * @return CFInfo:
   *     - key: KS + CF
   *     - values all DC + rac + IP where key space avaliable by path: KS + CF
   */
  public static synchronized CopyOnWriteArraySet<ObjectInfo> findInfo(Context context) {
    // Logs the calling thread's id and name at trace level.
    context.getLogger().TASK.writeTrace(
        "Start find nodes info [%s %s]",
        Thread.currentThread().getId(), Thread.currentThread().getName()
    );
    // A single set receives entries from all nodes; each task adds to it in turn.
    final CopyOnWriteArraySet<ObjectInfo> result = new CopyOnWriteArraySet<>();
    final ExecutorService executor = context.getThreadProvider().getUtilExecutor();
    context.getSettings().getTarget_nodes()
        .forEach(
            node -> {
              // Must run before the task is submitted, since the task reads configuration through
              // these properties.
              prepare(node);
              try {
                // get() blocks until this node is done, so nodes are handled one at a time in list
                // order even though an executor is used.
                CompletableFuture.runAsync(
                        new PrepareObjectInfoLocal(
                            context,
                            node,
                            result,
                            DataProviderFactory.getNewDataProvider()
                                .getActualFullCFIdentification()),
                        executor)
                    .get();
              } catch (Exception e) {
                context.getLogger().TASK.writeCriticalError(e);
                // The first failing node stops the loop, and the error propagates to the caller of
                // findInfo.
                throw new Error("Can't find info", e);
              }
            });

    return result;
  }

  /**
   * Skips the SSH OS lookup when the node is the local host.
   */
  private static void prepare(NodeInfo nodeInfo) {
    if (!IpUtil.isLocalHost(nodeInfo)) {
      nodeInfo.setOsInfo(new SSHClient(nodeInfo).getOsType());
    }
    // A null config path fails here with a message naming the "cassandra_config" key.
    System.setProperty(
        "cassandra.config",
        "file:///"
            + Objects.requireNonNull(
                nodeInfo.getLocalConfigPath(),
                "It is necessary to describe the path to the cassandra configuration file. Use the "
                    + "\"cassandra_config\" key in the extractor configuration file!"));
    System.setProperty(
        "cassandra.config.loader",
        "com.amazon.sct.nosqlextractor.processor.origin.adapter.CassandraConfigLoader");
    System.setProperty("extractor.access.strategy", NodeFilesLocation.LOCAL.toString());
    System.setProperty("cassandra.config.provider", nodeInfo.getIp());
    // The rack/DC file is assumed to sit next to cassandra.yaml: "/etc/cassandra/cassandra.yaml"
    // becomes "/etc/cassandra/cassandra-rackdc.properties". If the path does not contain
    // "cassandra.yaml", it is used unchanged.
    System.setProperty(
        "cassandra-rackdc.properties",
        "file:///"
            + Objects.requireNonNull(
                nodeInfo.getLocalConfigPath().replace("cassandra.yaml",
                    "cassandra-rackdc.properties"),
                "It is necessary to describe the path to the cassandra configuration file. Use the "
                    + "\"cassandra_config\" key in the extractor configuration file!"));
  }
}
