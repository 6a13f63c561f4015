/*
 * Builds the JSON rules document for a table mapping and keeps it in storage. The document holds
 * one selection rule that includes every schema and table, followed by one object-mapping rule per
 * table added. init either starts fresh, writing the selection-only document at once, or resumes
 * from the document the restorer returns and continues rule ids from its rule count. Each
 * addMapping call turns a TableMetadata into a rule whose mapping-parameters come from the nested
 * ParametersCollector, appends it to the shared rules array and rewrites the whole file. Both rule
 * kinds draw their ids from one shared AtomicInteger.
 */
package com.amazon.sct.nosqlextractor.processor.terminal;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.processor.origin.DataType;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage.TemporaryStorage;
import com.amazon.sct.nosqlextractor.structures.metadata.ColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Both constructors are private, so instances come only from init; callers then feed tables one at
 * a time through addMapping.
 */
public final class JsonTableMappingConstructor {
    /**
     * Taken from the Context; every write hands it the serialized document under SUB_PATH through
     * apply.
     */
    private TemporaryStorage storage;
    private static final String SUB_PATH = "/Table-mapping.json";
    /**
     * Holds the last rule id handed out; because ids come from incrementAndGet, a fresh run gives
     * the selection rule "1" and the first table mapping "2".
     */
    private AtomicInteger counter;
    /**
     * Root object whose "rules" array grows by one object-mapping record per table; the whole
     * object is serialized on every write.
     */
    private JsonObject tableMapping;

    /**
     * Fresh start: the selection rule is built and written at once, so the file exists with one
     * rule even before any table is mapped.
     */
    private JsonTableMappingConstructor (Context context) {
        this.storage = context.getStorage();
        this.counter = new AtomicInteger(0);
        this.tableMapping = new JsonObject();
        prepareTableMapping(this.tableMapping);
        // Writes only after prepareTableMapping has installed the "rules" array, so the first file
        // is never an empty object.
        writeJson(this.tableMapping);
    }

    /**
     * Resume path: adopts the restored document and a counter already positioned past its rules,
     * and writes nothing until the next addMapping; the parameter named storage is the JSON
     * document, not the TemporaryStorage.
     */
    private JsonTableMappingConstructor (Context context,
                                         AtomicInteger counter,
                                         JsonObject storage) {
        this.storage = context.getStorage();
        this.counter = counter;
        this.tableMapping = storage;
    }

    /**
     * Sets "rules" to a one-element array holding the selection rule; the constructor calls it
     * while the counter is 0, so the rule id is "1" and the name "selection_1".
     */
    private void prepareTableMapping(JsonObject tableMapping) {
        // first, need to add selection rule with all included
        JsonObject selectionRule = new JsonObject();
        selectionRule.addProperty("rule-type", "selection");
        String currentId = String.valueOf(counter.incrementAndGet());
        selectionRule.addProperty("rule-id", currentId);
        selectionRule.addProperty("rule-name", "selection_" + currentId);

        JsonObject objectLocator = new JsonObject();
        // "%" in both locator fields is the wildcard that lets the selection rule cover all
        // schemas and tables.
        objectLocator.addProperty("schema-name", "%");
        objectLocator.addProperty("table-name", "%");
        selectionRule.add("object-locator", objectLocator);

        selectionRule.addProperty("rule-action", "include");

        JsonArray array = new JsonArray();
        array.add(selectionRule);
        tableMapping.add("rules", array);
    }

    private void writeJson(JsonObject externalTableDefinition) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // The whole pretty-printed document is passed each time, so the stored file always
        // reflects every rule added so far.
        this.storage.apply(SUB_PATH, gson.toJson(externalTableDefinition).getBytes());
    }

    /**
     * Static and synchronized, so concurrent init calls run one after another on the class.
     */
    public static synchronized JsonTableMappingConstructor init(Context context) {
        // retrieve object from restorer
        JsonObject metadata = context.getRestorer().getTableMappingStorage();
        // A missing document, or one holding only the selection rule, counts as a first run: the
        // restored single rule is dropped and a fresh document is built and written in its place.
        if (metadata == null || metadata.getAsJsonArray("rules").size() == 1) {
            // if first run
            return new JsonTableMappingConstructor(context);
        } else {
            // if already mappings are in place
            return new JsonTableMappingConstructor(
                    context,
                    new AtomicInteger(metadata.getAsJsonArray("rules").size()),
                    metadata
            );
        }
    }

    /**
     * Synchronized on the instance so that the id increment, the array append and the file rewrite
     * of one call do not interleave with another call's.
     */
    public synchronized void addMapping(TableMetadata tm) {
        bind(tm);
    }

    /**
     * For keyspace "shop" and table "orders" the record locates schema "shop", table "orders" and
     * targets "shop_orders", with the next id in both rule-id and rule-name.
     */
    private void bind(TableMetadata tm) {
        JsonObject record = new JsonObject();
        record.addProperty("rule-type", "object-mapping");
        // Shares the counter with the selection rule, so mapping ids continue the same sequence.
        String currentId = String.valueOf(counter.incrementAndGet());
        record.addProperty("rule-id", currentId);
        record.addProperty("rule-name", "mapping_" + currentId);
        record.addProperty("rule-action", "map-record-to-record");
        JsonObject objectLocator = new JsonObject();
        objectLocator.addProperty("schema-name", tm.getKeysSpaceName());
        objectLocator.addProperty("table-name", tm.getColumnFamily());
        record.add("object-locator", objectLocator);
        record.addProperty("target-table-name", tm.getKeysSpaceName() + "_" + tm.getColumnFamily());

        // The parameters are computed before the record is appended, so a failure while reading
        // columns leaves the rules array and the file unchanged.
        JsonObject mappingParameters = collectColumns(tm.getColumns());
        record.add("mapping-parameters", mappingParameters);

        // Appends to the live array and then rewrites everything, so each call writes all earlier
        // rules again and the file grows with the rule count.
        tableMapping.getAsJsonArray("rules").add(record);
        writeJson(tableMapping);
    }

    /**
     * Uses a new collector per table so key lists and excluded names never carry over between
     * tables; the column list order fixes the order of key parts in composite names.
     */
    private JsonObject collectColumns(List<ColumnMetadata> columns ) {
        ParametersCollector collector = new ParametersCollector();
        for (ColumnMetadata column : columns) {
            collector.add(column);
        }
        return collector.build();
    }

    /**
     * Accumulates one table's key columns, excluded names and attribute mappings; add is called
     * once per column and build once at the end.
     */
    private static class ParametersCollector {
        /**
         * Partition key column names in the order the columns arrive.
         */
        private List<String> partition;
        /**
         * Clustering column names in the order the columns arrive.
         */
        private List<String> clustering;
        /**
         * A set, so a name added both for being reserved and for being decimal, or added again by
         * getSyntheticName, appears once.
         */
        private Set<String> excluded;
        /**
         * One entry per column, plus the composite key entries that build appends.
         */
        private JsonArray attributeMappings;

        private ParametersCollector() {
            this.partition = new ArrayList<>(4);
            this.clustering = new ArrayList<>(2);
            this.excluded = new HashSet<>(1);
            this.attributeMappings = new JsonArray();
        }

        /**
         * Every column yields exactly one attribute mapping; key kinds other than partition and
         * clustering only contribute that mapping.
         */
        private void add (ColumnMetadata column) {
            switch (column.getColumnsKind()) {
                case PARTITION_KEY:
                    getPartition().add(column.getName());
                    break;
                case CLUSTERING_COLUMN:
                    getClustering().add(column.getName());
            }
            // Exclusion is decided by type alone, and the column still gets its attribute mapping
            // below.
            if (mustBeExcluded(column)) {
                getExcluded().add(column.getName());
            }
            // The target name may gain "_rw" while the value placeholder keeps the raw name, e.g.
            // column "key" maps target "key_rw" to "${key}".
            getAttributeMappings().add(
                    getAttribute(
                            this.reservedProcessor.apply(column.getName()),
                            "${" + column.getName() + "}",
                            getSubType(column)
                    )
            );
        }

        /**
         * Only DecimalType columns are excluded; getSubType sends them to the "number" default.
         */
        private boolean mustBeExcluded(ColumnMetadata column) {
            if (column.getDataType().getCassandraDataType() == DataType.CassandraType.DecimalType) {
                return true;
            }
            return false;
        }

        /**
         * Every attribute, per-column or composite, is a scalar with these four properties.
         */
        private JsonObject getAttribute(String name, String value, String subType) {
            JsonObject attribute = new JsonObject();
            attribute.addProperty("target-attribute-name", name);
            attribute.addProperty("attribute-type", "scalar");
            attribute.addProperty("attribute-sub-type", subType);
            attribute.addProperty("value", value);
            return attribute;
        }

        /**
         * Runs each name through reservedProcessor again so composite key names match the "_rw"
         * attribute names; an empty list yields "".
         */
        private String getSyntheticName(List<String> names) {
            return names.stream().map(this.reservedProcessor).collect(Collectors.joining("-"));
        }

        private String getSyntheticValue(List<String> names) {
            // Wraps each name as a placeholder joined by "-", e.g. ["shop", "city"] becomes
            // "${shop}-${city}".
            return names.stream().collect(Collectors.joining("}-${", "${", "}"));
        }

        /**
         * Boolean and the listed text, time, id, collection and byte types are emitted as
         * "string"; every other type is emitted as "number".
         */
        private String getSubType(ColumnMetadata columnMetadata) {
            switch(columnMetadata.getDataType().getCassandraDataType()){
                case BooleanType: return "boolean";
                case AsciiType:
                case SimpleDateType:
                case InetAddressType:
                case UTF8Type:
                case TimeType:
                case TimestampType:
                case TimeUUIDType:
                case UUIDType:
                case ListType:
                case MapType:
                case SetType:
                case TupleType:
                case UserType:
                case BytesType: return "string";
                // Covers every Cassandra type not named above, including DecimalType and the
                // integer and floating types.
                default: return "number";
            }
        }

        // reserved words get a "_rw" suffix and the original column is excluded
        private final Function<String, String> reservedProcessor = candidate -> {
            // Upper-casing makes the match case-insensitive, so "key", "Key" and "KEY" all hit
            // KEY.
            String projection = candidate.toUpperCase();
            // Scans every constant on each call until one matches, so the cost grows with the word
            // list for every name checked.
            for (ReservedWords reserve : ReservedWords.values()) {
                if (reserve.name().equals(projection)) {
                    getExcluded().add(candidate);
                    // The suffix is appended to the name as given, so "Key" becomes "Key_rw" and
                    // "Key" is excluded.
                    return candidate + "_rw";
                }
            }
            return candidate;
        };

        /**
         * Must run once per collector: it appends the composite key attributes to the same array,
         * so a second call would add them again.
         */
        private JsonObject build () {
            JsonObject mappingParameters = new JsonObject();

            // Partition-key-name is always written, even as "" when the table has no partition
            // columns.
            String partitionKeyName = getSyntheticName(getPartition());
            mappingParameters.addProperty("partition-key-name", partitionKeyName);
            // A single partition column already has its own attribute from add, so only composite
            // keys need an extra one; partition ["shop", "city"] adds "shop-city" holding
            // "${shop}-${city}" as a string.
            if (getPartition().size() > 1) {
                getAttributeMappings().add(getAttribute(
                        partitionKeyName,
                        getSyntheticValue(getPartition()),
                        "string"));
            }

            // The sort key is derived the same way but written only when clustering columns exist.
            String sortKey = getSyntheticName(getClustering());
            if (!sortKey.isEmpty()) {
                mappingParameters.addProperty("sort-key-name", sortKey);
            }
            // Mirrors the partition case: one clustering column reuses its own attribute, while
            // two or more get a composite string attribute.
            if (getClustering().size() > 1) {
                getAttributeMappings().add(getAttribute(
                        sortKey,
                        getSyntheticValue(getClustering()),
                        "string"));
            }

            // The exclude-columns key is omitted when nothing is excluded, and because a HashSet
            // feeds it, its order is not fixed.
            if (!getExcluded().isEmpty()) {
                JsonArray elements = new JsonArray(getExcluded().size());
                for (String name : getExcluded()) {
                    elements.add(name);
                }
                mappingParameters.add("exclude-columns", elements);
            }

            // Added last so the array already holds the composite attributes appended above.
            mappingParameters.add("attribute-mappings", getAttributeMappings());
            return mappingParameters;
        }

        List<String> getPartition() {
            return partition;
        }

        void setPartition(List<String> partition) {
            this.partition = partition;
        }

        List<String> getClustering() {
            return clustering;
        }

        void setClustering(List<String> clustering) {
            this.clustering = clustering;
        }

        Set<String> getExcluded() {
            return excluded;
        }

        void setExcluded(Set<String> excluded) {
            this.excluded = excluded;
        }

        JsonArray getAttributeMappings() {
            return attributeMappings;
        }

        void setAttributeMappings(JsonArray attributeMappings) {
            this.attributeMappings = attributeMappings;
        }

        /**
         * Column names whose upper-cased form equals one of these constant names get the "_rw"
         * suffix and are excluded; adding a constant here changes how matching columns are mapped.
         */
        private enum ReservedWords {
            ABORT,
            ABSOLUTE,
            ACTION,
            ADD,
            AFTER,
            AGENT,
            AGGREGATE,
            ALL,
            ALLOCATE,
            ALTER,
            ANALYZE,
            AND,
            ANY,
            ARCHIVE,
            ARE,
            ARRAY,
            AS,
            ASC,
            ASCII,
            ASENSITIVE,
            ASSERTION,
            ASYMMETRIC,
            AT,
            ATOMIC,
            ATTACH,
            ATTRIBUTE,
            AUTH,
            AUTHORIZATION,
            AUTHORIZE,
            AUTO,
            AVG,
            BACK,
            BACKUP,
            BASE,
            BATCH,
            BEFORE,
            BEGIN,
            BETWEEN,
            BIGINT,
            BINARY,
            BIT,
            BLOB,
            BLOCK,
            BOOLEAN,
            BOTH,
            BREADTH,
            BUCKET,
            BULK,
            BY,
            BYTE,
            CALL,
            CALLED,
            CALLING,
            CAPACITY,
            CASCADE,
            CASCADED,
            CASE,
            CAST,
            CATALOG,
            CHAR,
            CHARACTER,
            CHECK,
            CLASS,
            CLOB,
            CLOSE,
            CLUSTER,
            CLUSTERED,
            CLUSTERING,
            CLUSTERS,
            COALESCE,
            COLLATE,
            COLLATION,
            COLLECTION,
            COLUMN,
            COLUMNS,
            COMBINE,
            COMMENT,
            COMMIT,
            COMPACT,
            COMPILE,
            COMPRESS,
            CONDITION,
            CONFLICT,
            CONNECT,
            CONNECTION,
            CONSISTENCY,
            CONSISTENT,
            CONSTRAINT,
            CONSTRAINTS,
            CONSTRUCTOR,
            CONSUMED,
            CONTINUE,
            CONVERT,
            COPY,
            CORRESPONDING,
            COUNT,
            COUNTER,
            CREATE,
            CROSS,
            CUBE,
            CURRENT,
            CURSOR,
            CYCLE,
            DATA,
            DATABASE,
            DATE,
            DATETIME,
            DAY,
            DEALLOCATE,
            DEC,
            DECIMAL,
            DECLARE,
            DEFAULT,
            DEFERRABLE,
            DEFERRED,
            DEFINE,
            DEFINED,
            DEFINITION,
            DELETE,
            DELIMITED,
            DEPTH,
            DEREF,
            DESC,
            DESCRIBE,
            DESCRIPTOR,
            DETACH,
            DETERMINISTIC,
            DIAGNOSTICS,
            DIRECTORIES,
            DISABLE,
            DISCONNECT,
            DISTINCT,
            DISTRIBUTE,
            DO,
            DOMAIN,
            DOUBLE,
            DROP,
            DUMP,
            DURATION,
            DYNAMIC,
            EACH,
            ELEMENT,
            ELSE,
            ELSEIF,
            EMPTY,
            ENABLE,
            END,
            EQUAL,
            EQUALS,
            ERROR,
            ESCAPE,
            ESCAPED,
            EVAL,
            EVALUATE,
            EXCEEDED,
            EXCEPT,
            EXCEPTION,
            EXCEPTIONS,
            EXCLUSIVE,
            EXEC,
            EXECUTE,
            EXISTS,
            EXIT,
            EXPLAIN,
            EXPLODE,
            EXPORT,
            EXPRESSION,
            EXTENDED,
            EXTERNAL,
            EXTRACT,
            FAIL,
            FALSE,
            FAMILY,
            FETCH,
            FIELDS,
            FILE,
            FILTER,
            FILTERING,
            FINAL,
            FINISH,
            FIRST,
            FIXED,
            FLATTERN,
            FLOAT,
            FOR,
            FORCE,
            FOREIGN,
            FORMAT,
            FORWARD,
            FOUND,
            FREE,
            FROM,
            FULL,
            FUNCTION,
            FUNCTIONS,
            GENERAL,
            GENERATE,
            GET,
            GLOB,
            GLOBAL,
            GO,
            GOTO,
            GRANT,
            GREATER,
            GROUP,
            GROUPING,
            HANDLER,
            HASH,
            HAVE,
            HAVING,
            HEAP,
            HIDDEN,
            HOLD,
            HOUR,
            IDENTIFIED,
            IDENTITY,
            IF,
            IGNORE,
            IMMEDIATE,
            IMPORT,
            IN,
            INCLUDING,
            INCLUSIVE,
            INCREMENT,
            INCREMENTAL,
            INDEX,
            INDEXED,
            INDEXES,
            INDICATOR,
            INFINITE,
            INITIALLY,
            INLINE,
            INNER,
            INNTER,
            INOUT,
            INPUT,
            INSENSITIVE,
            INSERT,
            INSTEAD,
            INT,
            INTEGER,
            INTERSECT,
            INTERVAL,
            INTO,
            INVALIDATE,
            IS,
            ISOLATION,
            ITEM,
            ITEMS,
            ITERATE,
            JOIN,
            KEY,
            KEYS,
            LAG,
            LANGUAGE,
            LARGE,
            LAST,
            LATERAL,
            LEAD,
            LEADING,
            LEAVE,
            LEFT,
            LENGTH,
            LESS,
            LEVEL,
            LIKE,
            LIMIT,
            LIMITED,
            LINES,
            LIST,
            LOAD,
            LOCAL,
            LOCALTIME,
            LOCALTIMESTAMP,
            LOCATION,
            LOCATOR,
            LOCK,
            LOCKS,
            LOG,
            LOGED,
            LONG,
            LOOP,
            LOWER,
            MAP,
            MATCH,
            MATERIALIZED,
            MAX,
            MAXLEN,
            MEMBER,
            MERGE,
            METHOD,
            METRICS,
            MIN,
            MINUS,
            MINUTE,
            MISSING,
            MOD,
            MODE,
            MODIFIES,
            MODIFY,
            MODULE,
            MONTH,
            MULTI,
            MULTISET,
            NAME,
            NAMES,
            NATIONAL,
            NATURAL,
            NCHAR,
            NCLOB,
            NEW,
            NEXT,
            NO,
            NONE,
            NOT,
            NULL,
            NULLIF,
            NUMBER,
            NUMERIC,
            OBJECT,
            OF,
            OFFLINE,
            OFFSET,
            OLD,
            ON,
            ONLINE,
            ONLY,
            OPAQUE,
            OPEN,
            OPERATOR,
            OPTION,
            OR,
            ORDER,
            ORDINALITY,
            OTHER,
            OTHERS,
            OUT,
            OUTER,
            OUTPUT,
            OVER,
            OVERLAPS,
            OVERRIDE,
            OWNER,
            PAD,
            PARALLEL,
            PARAMETER,
            PARAMETERS,
            PARTIAL,
            PARTITION,
            PARTITIONED,
            PARTITIONS,
            PATH,
            PERCENT,
            PERCENTILE,
            PERMISSION,
            PERMISSIONS,
            PIPE,
            PIPELINED,
            PLAN,
            POOL,
            POSITION,
            PRECISION,
            PREPARE,
            PRESERVE,
            PRIMARY,
            PRIOR,
            PRIVATE,
            PRIVILEGES,
            PROCEDURE,
            PROCESSED,
            PROJECT,
            PROJECTION,
            PROPERTY,
            PROVISIONING,
            PUBLIC,
            PUT,
            QUERY,
            QUIT,
            QUORUM,
            RAISE,
            RANDOM,
            RANGE,
            RANK,
            RAW,
            READ,
            READS,
            REAL,
            REBUILD,
            RECORD,
            RECURSIVE,
            REDUCE,
            REF,
            REFERENCE,
            REFERENCES,
            REFERENCING,
            REGEXP,
            REGION,
            REINDEX,
            RELATIVE,
            RELEASE,
            REMAINDER,
            RENAME,
            REPEAT,
            REPLACE,
            REQUEST,
            RESET,
            RESIGNAL,
            RESOURCE,
            RESPONSE,
            RESTORE,
            RESTRICT,
            RESULT,
            RETURN,
            RETURNING,
            RETURNS,
            REVERSE,
            REVOKE,
            RIGHT,
            ROLE,
            ROLES,
            ROLLBACK,
            ROLLUP,
            ROUTINE,
            ROW,
            ROWS,
            RULE,
            RULES,
            SAMPLE,
            SATISFIES,
            SAVE,
            SAVEPOINT,
            SCAN,
            SCHEMA,
            SCOPE,
            SCROLL,
            SEARCH,
            SECOND,
            SECTION,
            SEGMENT,
            SEGMENTS,
            SELECT,
            SELF,
            SEMI,
            SENSITIVE,
            SEPARATE,
            SEQUENCE,
            SERIALIZABLE,
            SESSION,
            SET,
            SETS,
            SHARD,
            SHARE,
            SHARED,
            SHORT,
            SHOW,
            SIGNAL,
            SIMILAR,
            SIZE,
            SKEWED,
            SMALLINT,
            SNAPSHOT,
            SOME,
            SOURCE,
            SPACE,
            SPACES,
            SPARSE,
            SPECIFIC,
            SPECIFICTYPE,
            SPLIT,
            SQL,
            SQLCODE,
            SQLERROR,
            SQLEXCEPTION,
            SQLSTATE,
            SQLWARNING,
            START,
            STATE,
            STATIC,
            STATUS,
            STORAGE,
            STORE,
            STORED,
            STREAM,
            STRING,
            STRUCT,
            STYLE,
            SUB,
            SUBMULTISET,
            SUBPARTITION,
            SUBSTRING,
            SUBTYPE,
            SUM,
            SUPER,
            SYMMETRIC,
            SYNONYM,
            SYSTEM,
            TABLE,
            TABLESAMPLE,
            TEMP,
            TEMPORARY,
            TERMINATED,
            TEXT,
            THAN,
            THEN,
            THROUGHPUT,
            TIME,
            TIMESTAMP,
            TIMEZONE,
            TINYINT,
            TO,
            TOKEN,
            TOTAL,
            TOUCH,
            TRAILING,
            TRANSACTION,
            TRANSFORM,
            TRANSLATE,
            TRANSLATION,
            TREAT,
            TRIGGER,
            TRIM,
            TRUE,
            TRUNCATE,
            TTL,
            TUPLE,
            TYPE,
            UNDER,
            UNDO,
            UNION,
            UNIQUE,
            UNIT,
            UNKNOWN,
            UNLOGGED,
            UNNEST,
            UNPROCESSED,
            UNSIGNED,
            UNTIL,
            UPDATE,
            UPPER,
            URL,
            USAGE,
            USE,
            USER,
            USERS,
            USING,
            UUID,
            VACUUM,
            VALUE,
            VALUED,
            VALUES,
            VARCHAR,
            VARIABLE,
            VARIANCE,
            VARINT,
            VARYING,
            VIEW,
            VIEWS,
            VIRTUAL,
            VOID,
            WAIT,
            WHEN,
            WHENEVER,
            WHERE,
            WHILE,
            WINDOW,
            WITH,
            WITHIN,
            WITHOUT,
            WORK,
            WRAPPED,
            WRITE,
            YEAR,
            ZONE;
        }
    }
}
