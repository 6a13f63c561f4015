package com.amazon.sct.nosqlextractor.datastream;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.processor.terminal.MetadataTargetTerminal;
import com.amazon.sct.nosqlextractor.statistics.TableStatisticSlave;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;
import com.amazon.sct.nosqlextractor.structures.dataset.DataSet;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;

import java.io.File;
import java.util.function.Consumer;
import java.util.stream.Collector;
import java.util.stream.Stream;

/**
 * Carries a stream of DataSet together with the table metadata, node, data file, object info and
 * statistics accounter that the main and backups wrappers read.
 */
public final class FlowingStream {
    private final Context context;
    private final Logger logger;

    /**
     * This stream can be consumed only once, so only one of forEach, collect or count may run on
     * an instance.
     */
    private final Stream<DataSet> stream;

    private TableMetadata metadata;
    private TableStatisticSlave.Accounter statisticAccounter;

    private ObjectInfo objectInfo;
    private NodeInfo nodeInfo;
    private File dataSource;

    private FlowingStream(final Context context, final Stream<DataSet> stream) {
        this.context = context;
        this.logger = context.getLogger();

        this.stream = stream;
    }

    /**
     * Factory method.
     * @param context - context.
     * @param stream - initial stream.
     * @return - new instance.
     */
    public static FlowingStream of(final Context context, final Stream<DataSet> stream) {
        return new FlowingStream(context, stream);
    }

    /**
     * Factory method.
     * @param context - context.
     * @return - empty instance.
     */
    public static FlowingStream getEmpty(final Context context) {
        return of(context, Stream.empty());
    }

    /**
     * Method casts current object to MainFlowingStream type.
     * @return - MainFlowingStream instance.
     */
    public MainFlowingStream asMainStream() {
        return MainFlowingStream.of(this);
    }

    /**
     * Method casts current object to BackupsFlowingStream type.
     * @return - BackupsFlowingStream instance.
     */
    public BackupsFlowingStream asBackupsStream() {
        return BackupsFlowingStream.of(this);
    }

    /**
     * The register methods may be chained in any order, but all must be called before the stream
     * is wrapped or closed.
     */
    public FlowingStream registerMetadata(final TableMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    public FlowingStream registerNodeInfo(final NodeInfo nodeInfo) {
        this.nodeInfo = nodeInfo;
        return this;
    }

    public FlowingStream registerDataFile(final File dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    public FlowingStream registerObjectInfo(final ObjectInfo objectInfo) {
        this.objectInfo = objectInfo;
        return this;
    }

    public FlowingStream registerStatisticAccounter(final TableStatisticSlave.Accounter statisticAccounter) {
        this.statisticAccounter = statisticAccounter;
        return this;
    }

    TableMetadata getMetadata() {
        return this.metadata;
    }

    File getDataSource() {
        return this.dataSource;
    }

    NodeInfo getNodeInfo() {
        return this.nodeInfo;
    }

    ObjectInfo getObjectInfo() {
        return this.objectInfo;
    }

    /**
     * Method passes the metadata to the terminal if its version is not registered yet.
     * @param terminal - meta terminal.
     * @return - current class instance.
     */
    FlowingStream metadataTerminal(final MetadataTargetTerminal terminal) {
        // Metadata goes to the terminal only once for each version, so repeated files of the same
        // table do not emit it again.
        if(this.objectInfo.notRegisteredVersion(this.metadata)) {
            terminal.accept(getMetadata());
        }
        return this;
    }

    /**
     * Method attaches terminal to current stream.
     * @param action - terminal.
     */
    void forEach(final Consumer<? super DataSet> action) {
        // The row accounting runs before the terminal for each data set, so rows are counted even
        // when the terminal later throws.
        this.stream.forEach(this.statisticAccounter
                .accountProcessedRows()
                .andThen(action));
    }

    /**
     * Parallel processing is not applied; returns the current instance.
     * @return - current class instance.
     */
    public FlowingStream parallel() {
        return this;
    }

    /**
     * Method collects data to different types of structures.
     * @param collector - collector object.
     * @return - collected object.
     * @param <R> - returned class type.
     * @param <A> - accumulation type of the collector.
     */
    public <R,A> R collect(Collector<? super DataSet, A, R> collector) {
        return stream.collect(collector);
    }

    /**
     * Method returns an object count in the current stream.
     * @return - number.
     */
    public long count() {
        return this.stream.count();
    }

    /**
     * Method closes underlying stream object.
     */
    public void close() {
        // Needs both the accounter and the data file; the file length in bytes is added to
        // processed before the statistic is collected.
        this.statisticAccounter.addToProcessed(this.dataSource.length());
        this.statisticAccounter.collectStatistic();

        stream.close();

        // The references are cleared after closing, so a second close fails on the null data file.
        this.metadata = null;
        this.nodeInfo = null;
        this.dataSource = null;
    }

    Context getContext() {
        return context;
    }

    Logger getLogger() {
        return logger;
    }
}
