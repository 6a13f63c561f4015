/*
 * Provider subclass that overrides all three generate hooks of TerminalProviderFactory. Each hook
 * builds a new DMS terminal over the given context, storage and object info (CDC, full-load data
 * or metadata) instead of throwing.
 */
package com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.processor.terminal.CDCTargetTerminal;
import com.amazon.sct.nosqlextractor.processor.terminal.DataTargetTerminal;
import com.amazon.sct.nosqlextractor.processor.terminal.MetadataTargetTerminal;
import com.amazon.sct.nosqlextractor.processor.terminal.TerminalProviderFactory;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage.TemporaryStorage;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;

public class DMSTerminalProviderFactory extends TerminalProviderFactory {


    @Override
    protected CDCTargetTerminal generateCDCTerminal(Context context, TemporaryStorage storage,
                                                    ObjectInfo info) {
        // A new terminal is built on each call; DmsCDCTerminal reads its starting file id from the
        // context's restorer when it is constructed.
        return new DmsCDCTerminal(context, storage, info);
    }

    @Override
    protected DataTargetTerminal generateDataTerminal(Context context, TemporaryStorage storage,
                                                      ObjectInfo info) {
        return new DmsDataTerminal(context, storage, info);
    }

    @Override
    protected MetadataTargetTerminal generateMetadataTerminal(Context context,
                                                              TemporaryStorage storage, ObjectInfo info) {
        return new DmsMetadataTerminal(context, storage, info);
    }
}
