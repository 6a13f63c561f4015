package com.amazon.sct.nosqlextractor.services.configuration.objectinfo;

/**
 * Where the extractor reads a node's files from.
 */
public enum NodeFilesLocation {
    /**
     * This is the only constant, so every value is LOCAL.
     */
    LOCAL
}
