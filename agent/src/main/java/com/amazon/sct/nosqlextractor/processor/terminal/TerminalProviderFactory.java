/*
 * Hands out target terminals through static entry points that pick a provider instance and call
 * its protected generate hook for a CDC, data or metadata terminal. The base hooks all throw
 * UnsupportedOperationException, so a provider subclass decides which terminal kinds exist by
 * overriding them. Each request picks a provider and calls its hook again, and no state is kept
 * between calls.
 */
package com.amazon.sct.nosqlextractor.processor.terminal;

import com.amazon.sct.nosqlextractor.core.Context;
import com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage.TemporaryStorage;
import com.amazon.sct.nosqlextractor.processor.terminal.s3conponent.S3TerminalProviderFactory;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;

/**
 * Base DataTerminal provider class. This class describes basic bus contracts where all
 * producers will put their data.
 *
 */
public class TerminalProviderFactory {

    /**
     * Chooses the terminal provider used for data transfer.
     *
     * @return the terminal provider for the given context
     */
    private static TerminalProviderFactory getTerminalProvider(Context context) {
        // The context is not consulted: every call builds a new S3TerminalProviderFactory, so
        // which terminal kinds can be made depends only on the hooks that subclass overrides.
        return new S3TerminalProviderFactory();
    }

    public static CDCTargetTerminal getNewCDCTerminal(Context context, TemporaryStorage storage,
                                                      ObjectInfo info) {
        // Context, storage and info pass unchanged to the chosen provider's hook, and its result
        // is returned as is.
        return getTerminalProvider(context).generateCDCTerminal(context, storage, info);
    }

    protected CDCTargetTerminal generateCDCTerminal(Context context, TemporaryStorage storage,
                                                    ObjectInfo info) {
        // This is the default for providers that make no CDC terminal; the message carries the
        // context's task descriptor, so the failing task can be identified.
        throw new UnsupportedOperationException(
                "generateCDCTerminal not supported for " + context.getTaskDescriptor());
    }

    public static DataTargetTerminal getNewDataTerminal(Context context, TemporaryStorage storage,
                                                        ObjectInfo info) {
        return getTerminalProvider(context).generateDataTerminal(context, storage, info);
    }

    protected DataTargetTerminal generateDataTerminal(Context context, TemporaryStorage storage,
                                                      ObjectInfo info) {
        throw new UnsupportedOperationException(
                "generateDataTerminal  not supported for " + context.getTaskDescriptor());
    }

    public static MetadataTargetTerminal getNewMetadataTerminal(Context context, TemporaryStorage storage,
                                                                ObjectInfo info) {
        return getTerminalProvider(context).generateMetadataTerminal(context, storage, info);
    }

    protected MetadataTargetTerminal generateMetadataTerminal(Context context, TemporaryStorage storage,
                                                              ObjectInfo info) {
        throw new UnsupportedOperationException(
                "generateMetadataTerminal  not supported for " + context.getTaskDescriptor());
    }
}
