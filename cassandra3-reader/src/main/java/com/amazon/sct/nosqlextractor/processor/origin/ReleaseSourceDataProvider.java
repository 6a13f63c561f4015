/*
 * Reads one Cassandra 3 SSTable from disk as a stream of rows and looks up table metadata in the
 * locally loaded schema. When the class loads, it sets up Cassandra's database descriptor and
 * loads the schema from disk, and every later getCFMetaData lookup depends on that.
 * provideDataStream opens the SSTable with the optional component files that exist, starts a
 * background DataProviderProcessor thread that fills a DataSetContainer, and returns a stream over
 * that container at once.
 */
package com.amazon.sct.nosqlextractor.processor.origin;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.datastream.FlowingStream;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;
import com.amazon.sct.nosqlextractor.structures.dataset.DataSetContainer;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadataFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cassandra.config.CFMetaData;
import org.apache.cassandra.config.Schema;
import org.apache.cassandra.io.sstable.Component;
import org.apache.cassandra.io.sstable.Descriptor;
import org.apache.cassandra.io.sstable.format.SSTableReader;
import org.apache.cassandra.schema.KeyspaceMetadata;
import org.apache.cassandra.tools.Util;

/**
 * This source data provider implementation allows to read data from sstables.
 */
public class ReleaseSourceDataProvider extends SourceDataProvider {
  private static final Object KEY = new Object();

  static {
    synchronized (KEY) {
      Util.initDatabaseDescriptor();
      Schema.instance.loadFromDisk(false);
    }
  }

  @Override
  public synchronized FlowingStream provideDataStream(Context context, File pathToData) {
    context.getLogger().SOURCE_DATA_PROVIDER.writeTrace("Starts processing %s data-files", pathToData);
    DataSetContainer set = new DataSetContainer();
    runCollectionProcess(set, pathToData, context);
    return FlowingStream.of(context, set.stream());
  }

  private void runCollectionProcess(DataSetContainer set, File file, Context context) {
    Descriptor descriptor = Descriptor.fromFilename(file.getAbsolutePath());
    Set<Component> components = getFilesComponents(descriptor);
    try {
      SSTableReader reader = SSTableReader.open(descriptor, components, getCFMetaData(descriptor));
      // The reader goes to a new thread, so provideDataStream returns before any rows are read and
      // the container is filled on that thread.
      Thread processThread = new Thread(new DataProviderProcessor(context, set, reader));
      processThread.start();
    } catch (IOException e) {
      context.getLogger().SOURCE_DATA_PROVIDER.writeCriticalError(e, "File name: %s", file);
      // No processor thread was started on this path, so the container is marked ended here.
      set.setEnd();
    }
  }

  @Override
  public TableMetadata getTableMetadata(ObjectInfo tablePrimaryKey, File path) {
    // The path is parsed into an SSTable descriptor to find its table in the loaded schema.
    return TableMetadataFactory.retrieveTableMetadata(tablePrimaryKey, getCFMetaData(path));
  }

  private CFMetaData getCFMetaData(File file) {
    return Schema.instance.getCFMetaData(Descriptor.fromFilename(file.getAbsolutePath()));
  }

  private CFMetaData getCFMetaData(Descriptor descriptor) {
    return Schema.instance.getCFMetaData(descriptor);
  }

  @Override
  public List<String> getActualFullCFIdentification() {
    List<String> res = new ArrayList<>();
    for (KeyspaceMetadata ks : Schema.instance.getKeyspaces(Schema.instance.getKeyspaces())) {
      for (CFMetaData cfm : ks.tables) {
        // Builds the table name plus the table id without hyphens: table users with id
        // 0a1b2c3d-0000-1111-2222-333344445555 gives users-0a1b2c3d000011112222333344445555.
        res.add(cfm.cfName + "-" + cfm.cfId.toString().replace("-", ""));
      }
    }
    return res;
  }

  private Set<Component> getFilesComponents(Descriptor desc) {
    Set<Component> components = new HashSet<>();
    // Data and primary index files are always requested; summary, compression info and statistics
    // are added only when their file exists on disk.
    components.add(Component.DATA);
    components.add(Component.PRIMARY_INDEX);
    if (new File(desc.filenameFor(Component.SUMMARY)).exists()) {
      components.add(Component.SUMMARY);
    }
    if (new File(desc.filenameFor(Component.COMPRESSION_INFO)).exists()) {
      components.add(Component.COMPRESSION_INFO);
    }
    if (new File(desc.filenameFor(Component.STATS)).exists()) {
      components.add(Component.STATS);
    }
    return components;
  }

}
