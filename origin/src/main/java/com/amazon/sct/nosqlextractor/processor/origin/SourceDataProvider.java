package com.amazon.sct.nosqlextractor.processor.origin;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.datastream.FlowingStream;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Base for the sources a table's data is read from. Subclasses decide where the stream and
 * metadata come from. The table's data file is passed in rather than owned, so an implementation
 * can read it without resolving its path. Identifications take the form CF or CF.INDEX,
 * so the part after a dot names an index.
 */
public abstract class SourceDataProvider {

    /**
     * Details on how to obtain the datastream and who provides it is up to the implementation
     *
     * @param context Context object passed around everywhere.
     * @param dataFile File instance pointing to a data file of the table.
     * @return FlowingStream that provides a way to iteratively go over the data of the table
     * @throws IOException Thrown if something fails during retrieval of the datastream
     */
    public abstract FlowingStream provideDataStream(Context context, File dataFile) throws IOException;

    /**
     * Get the table metadata
     * @param objectInfo ObjectInfo where the metadata resides like filepath.
     * @param dataFile File instance pointing to a data file of the table.
     * @return TableMetadata POJO
     */
    public abstract TableMetadata getTableMetadata(ObjectInfo objectInfo, File dataFile);

    /**
     * Return list of CF identifications in the export
     * @return List of identifications CF[.INDEX]
     */
    public abstract List<String> getActualFullCFIdentification();
}
