/*
 * Reads the data of one SSTable table on a background thread and exposes it as a stream. It relies
 * on Cassandra's schema, which is loaded from disk once when the class initialises.
 * provideDataStream builds a Descriptor from the data file path, looks up the table's CFMetaData
 * and opens an SSTableReader over the table's files. It then hands the reader and a
 * DataSetContainer to a DataProviderProcessor on a new thread, and returns a FlowingStream over
 * the container without waiting for that thread. getTableMetadata and
 * getActualFullCFIdentification answer from the same loaded schema.
 */
package com.amazon.sct.nosqlextractor.processor.origin;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.datastream.FlowingStream;
import com.amazon.sct.nosqlextractor.processor.structures.metadata.TableMetadataFactory;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;
import com.amazon.sct.nosqlextractor.structures.dataset.DataSetContainer;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cassandra.config.CFMetaData;
import org.apache.cassandra.config.Config;
import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.config.KSMetaData;
import org.apache.cassandra.config.Schema;
import org.apache.cassandra.io.sstable.Component;
import org.apache.cassandra.io.sstable.Descriptor;
import org.apache.cassandra.io.sstable.format.SSTableReader;

/**
 *
 * Provides data stream from SSTable data files
 *
 */
public class ReleaseSourceDataProvider extends SourceDataProvider{

    private static Object key = new Object();

    static {
        synchronized(key) {
            // Client mode is switched off and the schema loaded before any lookup, because every
            // descriptor and metadata lookup in this class reads Schema.instance.
            Config.setClientMode(false);
            Schema.instance.loadFromDisk(false);
        }
    }

    @Override
    public FlowingStream provideDataStream(Context context, File pathToData) throws IOException {
        context.getLogger().SOURCE_DATA_PROVIDER.writeTrace("Starts processing %s data-files", pathToData);

        DataSetContainer container = new DataSetContainer();

        runCollectionProcess(container, pathToData, context);

        // Returns as soon as the processor thread has been started. The container is filled by
        // that thread, not by this call.
        return FlowingStream.of(context, container.stream());
    }

    private void runCollectionProcess(DataSetContainer container, File path, Context context) throws IOException {

        Descriptor descriptor = Descriptor.fromFilename(path.getAbsolutePath());
        // Both the metadata and the component set derive from the descriptor parsed out of the
        // file name, so the path must follow SSTable file naming.
        CFMetaData cfMetaData = getCFMetaData(descriptor);

        Set<Component> components = getFilesComponents(descriptor);

        // Opened for batch reading with the partitioner configured in DatabaseDescriptor, which
        // the static schema load has already set up.
        SSTableReader ssReader = SSTableReader.openForBatch(
                descriptor,
                components,
                cfMetaData,
                DatabaseDescriptor.getPartitioner());

        // The thread is neither kept nor joined. Reading continues after provideDataStream has
        // returned.
        new Thread(new DataProviderProcessor(context, container, ssReader)).start();
    }

    /**
     * Returns table metadata
     */
    @Override
    public TableMetadata getTableMetadata(ObjectInfo info, File path) {
        return TableMetadataFactory.retrieveTableMetadata(info, getCFMetaData(path));
    }

    @Override
    public List<String> getActualFullCFIdentification() {

        List<String> res = new ArrayList<>();

        for (KSMetaData ksMetaData : Schema.instance.getKeyspaceDefinitions()){
            for (CFMetaData cfMetaData : ksMetaData.cfMetaData().values()){
                // Each entry is the table name, a dash, then the table id with its dashes removed.
                // For example, a table users gives users followed by a dash and the 32 hex digits
                // of its id.
                res.add(cfMetaData.cfName + "-" + cfMetaData.cfId.toString().replace("-",""));
            }
        }
        return res;
    }

    private CFMetaData getCFMetaData(File path) {
        return Schema.instance.getCFMetaData(Descriptor.fromFilename(path.getAbsolutePath()));
    }

    private CFMetaData getCFMetaData(Descriptor descriptor) {
        return Schema.instance.getCFMetaData(descriptor);
    }

    private Set<Component> getFilesComponents(Descriptor desc) {

        Set<Component> components = new HashSet<>();

        // Data and primary index are always requested. Summary, compression info and stats are
        // added only when their files exist beside the data file.
        components.add(Component.DATA);
        components.add(Component.PRIMARY_INDEX);

        if (new File(desc.filenameFor(Component.SUMMARY)).exists())
            components.add(Component.SUMMARY);
        if (new File(desc.filenameFor(Component.COMPRESSION_INFO)).exists())
            components.add(Component.COMPRESSION_INFO);
        if (new File(desc.filenameFor(Component.STATS)).exists())
            components.add(Component.STATS);

        return components;

    }

}
