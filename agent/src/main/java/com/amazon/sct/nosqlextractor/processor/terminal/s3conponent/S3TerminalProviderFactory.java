/*
 * Supplies the S3 implementations of the three terminal kinds requested by
 * TerminalProviderFactory: change-data-capture, data and metadata. Each method builds a new
 * terminal from the same context, temporary storage and object info it receives, with no caching
 * or shared state in this class.
 */
package com.amazon.sct.nosqlextractor.processor.terminal.s3conponent;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.processor.terminal.CDCTargetTerminal;
import com.amazon.sct.nosqlextractor.processor.terminal.DataTargetTerminal;
import com.amazon.sct.nosqlextractor.processor.terminal.MetadataTargetTerminal;
import com.amazon.sct.nosqlextractor.processor.terminal.TerminalProviderFactory;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage.TemporaryStorage;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;

public class S3TerminalProviderFactory extends TerminalProviderFactory {


    @Override
    protected CDCTargetTerminal generateCDCTerminal(Context context, TemporaryStorage storage, ObjectInfo info) {
        return new S3CDCTerminal(context, storage, info);
    }

    @Override
    protected DataTargetTerminal generateDataTerminal(Context context, TemporaryStorage storage, ObjectInfo info) {
        return new S3DataTerminal(context, storage, info );
    }

    @Override
    protected MetadataTargetTerminal generateMetadataTerminal(Context context, TemporaryStorage storage, ObjectInfo info) {
        // The metadata terminal records table metadata and mappings rather than writing rows.
        return new S3MetadataTerminal(context, storage, info);
    }
}
