/*
 * Starts an embedded Cassandra 2.x storage engine inside this JVM, pointed at a cassandra.yaml
 * that it writes or edits. It runs CQL statements through QueryProcessor.executeInternal, flushes
 * every table to SSTables and records the release version. A run counts as the first only when
 * conf/cassandra.yaml does not exist yet. That flag picks both the yaml handling and the statement
 * list. The config property is set before any DatabaseDescriptor call, and the schema is loaded
 * from disk before statements refer to its keyspaces.
 */
package com.amazon.sct.nosqlextractor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.config.Schema;
import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.db.ColumnFamilyStore;
import org.apache.cassandra.db.Keyspace;
import org.apache.cassandra.db.SystemKeyspace;
import org.apache.cassandra.db.commitlog.CommitLog;
import org.apache.cassandra.utils.FBUtilities;

/**
 * Makes a Cassandra 2.x node's folder with data, the way a node writes it: conf/cassandra.yaml,
 * data/ and release_version. The first run on a folder makes the schema and the rows of FIRST_RUN;
 * a later run on the same folder turns incremental backups on and applies the changes of NEXT_RUN,
 * so its SSTables are also linked into each table's backups/ folder.
 * Usage: NodeDataGenerator <node folder>
 */
public final class NodeDataGenerator {

    /**
     * Runs in list order, so each keyspace and user type is created before the tables and rows
     * that use it. The rows cover collections, frozen tuples and user types, compact storage, a
     * composite partition key, a counter, a static column, a null write, and row, range and
     * whole-partition deletes.
     */
    static final List<String> FIRST_RUN = List.of(
            "CREATE KEYSPACE ks1 WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}",
            "CREATE TYPE ks1.address (street text, zip int)",
            "CREATE TABLE ks1.all_types (id int, ck int, name text, uid uuid, created timestamp, tags list<text>, "
                    + "nums set<int>, scores map<text, int>, pair frozen<tuple<int, text>>, home frozen<address>, "
                    + "PRIMARY KEY (id, ck))",
            "CREATE KEYSPACE xk WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}",
            "CREATE TABLE xk.multi (p int, c1 text, c2 int, v text, s set<text>, PRIMARY KEY (p, c1, c2))",
            "CREATE TABLE xk.legacy (k text, c int, v text, PRIMARY KEY (k, c)) WITH COMPACT STORAGE",
            "CREATE TABLE xk.plain (k text PRIMARY KEY, v int) WITH COMPACT STORAGE",
            "CREATE TYPE xk.bag (label text, items frozen<list<int>>)",
            "CREATE TABLE xk.frozen_types (id int, ck frozen<set<int>>, fl frozen<list<text>>, "
                    + "fm frozen<map<text, frozen<list<int>>>>, lf list<frozen<set<int>>>, b frozen<bag>, PRIMARY KEY (id, ck))",
            "CREATE TABLE ks1.composite (a int, b text, val text, PRIMARY KEY ((a, b)))",
            "CREATE TABLE ks1.counters (id int PRIMARY KEY, hits counter)",
            "CREATE TABLE ks1.nested (id int, ck int, owner text static, events list<frozen<tuple<int, text>>>, "
                    + "places set<frozen<address>>, homes map<text, frozen<address>>, PRIMARY KEY (id, ck))",
            "INSERT INTO ks1.all_types (id, ck, name, uid, created, tags, nums, scores, pair, home) VALUES (1, 1, 'one', "
                    + "123e4567-e89b-12d3-a456-426614174000, '2020-01-02 03:04:05+0000', ['a', 'b'], {1, 2}, {'x': 1}, "
                    + "(7, 'seven'), {street: 'Main', zip: 12345})",
            "INSERT INTO ks1.all_types (id, ck, name) VALUES (2, 1, 'partial')",
            "UPDATE ks1.all_types SET name = 'updated' WHERE id = 3 AND ck = 1",
            "INSERT INTO ks1.all_types (id, ck, name, nums) VALUES (4, 1, null, {5})",
            "INSERT INTO ks1.all_types (id, ck, name) VALUES (5, 1, 'deleted')",
            "DELETE FROM ks1.all_types WHERE id = 5 AND ck = 1",
            "INSERT INTO ks1.all_types (id, ck, name) VALUES (6, 1, 'partition deleted')",
            "DELETE FROM ks1.all_types WHERE id = 6",
            "INSERT INTO ks1.composite (a, b, val) VALUES (1, 'x', 'first')",
            "UPDATE ks1.counters SET hits = hits + 3 WHERE id = 1",
            "INSERT INTO ks1.nested (id, ck, owner, events, places, homes) VALUES (1, 1, 'ann', [(1, 'a'), (2, 'b')], "
                    + "{{street: 'Elm', zip: 1}}, {'main': {street: 'Oak', zip: 2}})",
            "INSERT INTO xk.multi (p, c1, c2, v, s) VALUES (1, 'a', 1, 'a1', {'q', 'r'})",
            "INSERT INTO xk.multi (p, c1, c2, v) VALUES (1, 'a', 2, 'a2')",
            "INSERT INTO xk.multi (p, c1, c2, v) VALUES (1, 'b', 1, 'b1')",
            "INSERT INTO xk.multi (p, c1, c2, v) VALUES (2, 'z', 9, 'z9')",
            "DELETE FROM xk.multi WHERE p = 1 AND c1 = 'b'",
            "INSERT INTO xk.legacy (k, c, v) VALUES ('k1', 1, 'one')",
            "INSERT INTO xk.legacy (k, c, v) VALUES ('k1', 2, 'two')",
            "INSERT INTO xk.plain (k, v) VALUES ('p1', 11)",
            "INSERT INTO xk.frozen_types (id, ck, fl, fm, lf, b) VALUES (1, {2, 1}, ['vip', 'new'], {'m': [3, 4]}, [{5}, {6, 7}], "
                    + "{label: 'L', items: [8]})",
            "INSERT INTO xk.frozen_types (id, ck, fl, b) VALUES (2, {3}, null, null)");

    /**
     * Writes against rows the first run made: a new row, an overwrite of id 1, a row delete of id
     * 2, a range delete of p = 2, c1 = 'z' in xk.multi, and a new row in that partition. They need
     * the ks1 and xk schema left on disk by an earlier run.
     */
    static final List<String> NEXT_RUN = List.of(
            "INSERT INTO ks1.all_types (id, ck, name) VALUES (7, 1, 'new')",
            "UPDATE ks1.all_types SET name = 'changed' WHERE id = 1 AND ck = 1",
            "DELETE FROM ks1.all_types WHERE id = 2 AND ck = 1",
            "DELETE FROM xk.multi WHERE p = 2 AND c1 = 'z'",
            "INSERT INTO xk.multi (p, c1, c2, v, s) VALUES (2, 'c', 1, 'c1', {'t'})");

    private NodeDataGenerator() {
    }

    public static void main(String[] args) throws Exception {
        // args[0] must name the node folder. Resolving it to an absolute path makes every
        // directory written into the yaml absolute.
        Path node = Paths.get(args[0]).toAbsolutePath();
        Path yaml = node.resolve("conf").resolve("cassandra.yaml");
        boolean firstRun = Files.notExists(yaml);
        if (firstRun) {
            Files.createDirectories(yaml.getParent());
            // Every directory lies inside the node folder. Native transport and RPC are off, so
            // nothing listens. Backups start off, so only later runs leave links in backups/.
            Files.writeString(yaml, String.join("\n",
                    "cluster_name: generated",
                    "num_tokens: 1",
                    "partitioner: org.apache.cassandra.dht.Murmur3Partitioner",
                    "data_file_directories: [" + node.resolve("data") + "]",
                    "commitlog_directory: " + node.resolve("commitlog"),
                    "saved_caches_directory: " + node.resolve("saved_caches"),
                    "commitlog_sync: periodic",
                    "commitlog_sync_period_in_ms: 10000",
                    "commitlog_segment_size_in_mb: 32",
                    "seed_provider:",
                    "  - class_name: org.apache.cassandra.locator.SimpleSeedProvider",
                    "    parameters:",
                    "      - seeds: \"127.0.0.1\"",
                    "listen_address: 127.0.0.1",
                    "rpc_address: 127.0.0.1",
                    "start_native_transport: false",
                    "start_rpc: false",
                    "endpoint_snitch: SimpleSnitch",
                    "incremental_backups: false",
                    "disk_access_mode: standard",
                    "memtable_allocation_type: heap_buffers",
                    ""));
        } else {
            // Plain text replacement acts only when the literal false line is present, so a third
            // run leaves the flag at true.
            Files.writeString(yaml, Files.readString(yaml).replace("incremental_backups: false", "incremental_backups: true"));
        }
        // Cassandra reads its configuration from this property as a URL, so it is set before the
        // first DatabaseDescriptor call below.
        System.setProperty("cassandra.config", yaml.toUri().toString());
        DatabaseDescriptor.setDaemonInitialized();
        Keyspace.setInitialized();
        // On a later run this brings back ks1 and xk from the system tables flushed earlier, which
        // NEXT_RUN relies on.
        Schema.instance.loadFromDisk(false);
        // Replays any commit log segments already in the folder before new writes go in.
        CommitLog.instance.recover();
        SystemKeyspace.finishStartup();
        // Stores the local node's metadata in the system keyspace, as a starting node does, so it
        // is flushed along with the rest.
        SystemKeyspace.persistLocalMetadata();
        // The flag picks exactly one list, so rows from FIRST_RUN are never written twice.
        for (String statement : firstRun ? FIRST_RUN : NEXT_RUN) {
            QueryProcessor.executeInternal(statement);
        }
        // Flushes every table of every keyspace, system ones included, and waits for each. Schema
        // and rows then sit on disk as SSTables rather than only in memtables.
        for (Keyspace keyspace : Keyspace.all()) {
            for (ColumnFamilyStore store : keyspace.getColumnFamilyStores()) {
                store.forceBlockingFlush();
            }
        }
        // Written after the flush, from the Cassandra library on the class path.
        Files.writeString(node.resolve("release_version"), FBUtilities.getReleaseVersionString());
        // Ends the JVM explicitly instead of waiting on threads the embedded engine started.
        System.exit(0);
    }
}
