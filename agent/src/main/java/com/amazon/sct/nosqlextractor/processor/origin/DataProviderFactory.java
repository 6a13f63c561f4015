/*
 * Non-instantiable holder whose deprecated static method returns a new ReleaseSourceDataProvider
 * on every call.
 */
package com.amazon.sct.nosqlextractor.processor.origin;

/**
 * @see SourceDataProvider
 *
 */
public final class DataProviderFactory {

    private DataProviderFactory() {
    }

    @Deprecated
    public static SourceDataProvider getNewDataProvider() {
        return new ReleaseSourceDataProvider();
    }
}
