/*
 * Checks that LocalUtil.findInFile returns an empty string, not an exception, when the file to
 * search doesn't exist; the temporary folder guarantees that it is absent.
 */
package com.amazon.sct.nosqlextractor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalUtilTest {

    @TempDir
    Path folder;

    @Test
    void lookupInAMissingFileFindsNothing() throws Exception {
        assertEquals("", LocalUtil.findInFile(folder.resolve("cassandra-rackdc.properties").toString(), "dc="));
    }
}
