/*
 * For each table's metadata passed to frame, adds it to the JSON metadata constructor and the
 * table-mapping constructor obtained from the context, then registers it with the context's
 * caretaker. It writes no row data, and close has no work to do.
 */
package com.amazon.sct.nosqlextractor.processor.terminal.s3conponent;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.processor.terminal.JsonMetadataConstructor;
import com.amazon.sct.nosqlextractor.processor.terminal.JsonTableMappingConstructor;
import com.amazon.sct.nosqlextractor.processor.terminal.MetadataTargetTerminal;
import com.amazon.sct.nosqlextractor.processor.terminal.Terminal;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage.TemporaryStorage;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;

class S3MetadataTerminal extends Terminal<TableMetadata> implements MetadataTargetTerminal {

    private final JsonMetadataConstructor metadataConstructor;
    private final JsonTableMappingConstructor mappingConstructor;

    S3MetadataTerminal(Context context, TemporaryStorage storage, ObjectInfo info) {
        super(context, storage, info);
        // Both constructors are taken once from the context here and reused for every frame call.
        metadataConstructor = context.getMetadataConstructor();
        mappingConstructor = context.getMappingConstructor();
        getLogger().TARGET_DATA_TERMINAL.writeDebug("S3DataTerminal for [%s] was successful created", info);
    }

    @Override
    public void frame(TableMetadata tm) {
        registerMetadata(tm);
        registerObjectMapping(tm);
        // Registration with the caretaker happens only after the metadata and mapping have both
        // been added.
        getContext().getCaretaker().register(tm);
    }

    private void registerMetadata(TableMetadata tm) {
        metadataConstructor.addMetadata(tm);
    }

    private void registerObjectMapping(TableMetadata tm) {
        mappingConstructor.addMapping(tm);
    }

    @Override
    public void close() throws Exception {

    }
}
