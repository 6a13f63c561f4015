package com.amazon.sct.nosqlextractor.statistics;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.core.TaskPhase;
import com.amazon.sct.nosqlextractor.logger.util.FormatUtils;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Statistics of one task: the table statistics grouped by keyspace, the data size of each node
 * and the elapsed time. It is saved as a memento once a minute and on every change of the task's
 * course, so a recovered task goes on counting.
 */
public final class StatisticEngine implements Serializable {

    private static final long serialVersionUID = 4405693785937524180L;

    /**
     * Sorted by keyspace name, so each node's keyspaces object lists them in that order; reads and
     * writes hold this engine's lock.
     */
    private final TreeMap<String, KeySpaceStatisticSlave> keyspaces = new TreeMap<>();
    /**
     * Bytes per node IP; an IP that was never reported shows as 0 MB.
     */
    private final Map<String, Long> nodesTotalSize = new HashMap<>();
    private final ElapsedTimeEngine elapsedTime = new ElapsedTimeEngine();

    /**
     * Transient, so a deserialized engine has neither; runEngineLoop must be called before save,
     * delete or getStatistic.
     */
    private transient Context context;
    private transient ScheduledExecutorService loop;

    private StatisticEngine() {
    }

    public static StatisticEngine of(Context context) {
        return new StatisticEngine().runEngineLoop(context);
    }

    /**
     * Attaches the engine to the task's context and starts its loops: the elapsed time counter
     * and the periodic save. Both run on one daemon thread pool of their own.
     */
    public StatisticEngine runEngineLoop(Context context) {
        this.context = context;
        // Two threads: the elapsed time loop never returns and holds one of them for good, so the
        // periodic save needs the second.
        this.loop = Executors.newScheduledThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "statistic-" + context.getTaskDescriptor().getTaskID());
            // Daemon threads do not keep the JVM running when delete is never called.
            thread.setDaemon(true);
            return thread;
        });
        loop.execute(elapsedTime);
        // The first save happens one minute after start, then one every minute; if a run throws,
        // later runs are suppressed by the executor.
        loop.scheduleAtFixedRate(this::save, 1, 1, TimeUnit.MINUTES);
        return this;
    }

    private void save() {
        context.getCaretaker().register(this);
    }

    public synchronized void registration(TableStatisticSlave slave) {
        // The first table of a keyspace creates the keyspace entry; a table registered again under
        // the same name replaces the earlier one.
        keyspaces.computeIfAbsent(slave.getKs(), KeySpaceStatisticSlave::new).addTableStatisticSlave(slave);
    }

    /**
     * @return the statistics of the table, or null when it has none
     */
    public synchronized TableStatisticSlave getTableSlave(String ks, String cf) {
        KeySpaceStatisticSlave keyspace = keyspaces.get(ks);
        return keyspace == null ? null : keyspace.getComponents().get(cf);
    }

    public synchronized void evaluateDataTotalSize(NodeInfo node, long bytes) {
        // Adds to the node's previous total rather than replacing it.
        nodesTotalSize.merge(node.getIp(), bytes, Long::sum);
    }

    public void create() {
        save();
    }

    public void start() {
        elapsedTime.start();
        save();
    }

    public void stop() {
        elapsedTime.stop();
        save();
    }

    public void switchMode(TaskPhase phase) {
        save();
    }

    public void delete() {
        elapsedTime.stop();
        // Stopping first parks the counting loop; shutdown then ends the periodic saves, and no
        // final save is made here.
        loop.shutdown();
    }

    /**
     * The state, the phase, the elapsed minutes and, for each node of the task, its data size and
     * the statistics of each keyspace.
     */
    public synchronized JsonObject getStatistic(String state, String phase) {
        JsonObject statistic = new JsonObject();
        statistic.addProperty("state", state);
        statistic.addProperty("phase", phase);
        statistic.addProperty("elapsed_time_in_min", elapsedTime.getCurrentElapsedTime());
        JsonArray nodes = new JsonArray();
        for (NodeInfo info : context.getSettings().getTarget_nodes()) {
            JsonObject node = new JsonObject();
            node.addProperty("ip", info.getIp());
            node.addProperty("total_size_in_mb", FormatUtils.byteToMb(nodesTotalSize.getOrDefault(info.getIp(), 0L)));
            JsonObject keyspacesOfNode = new JsonObject();
            for (KeySpaceStatisticSlave keyspace : keyspaces.values()) {
                // A fresh container each time: its totals grow with every call.
                KeySpaceStatisticSlave.Container container = keyspace.getContainer(info.getIp());
                if (container != null) {
                    keyspacesOfNode.add(keyspace.getKeyspaceName(), container.getKeySpace());
                }
            }
            node.add("keyspaces", keyspacesOfNode);
            nodes.add(node);
        }
        statistic.add("nodes", nodes);
        return statistic;
    }
}
