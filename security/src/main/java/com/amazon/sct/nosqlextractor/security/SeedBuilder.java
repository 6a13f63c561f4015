/*
 * Contract for turning a folder into a character-buffer seed.
 */
package com.amazon.sct.nosqlextractor.security;

import java.io.File;
import java.io.IOException;
import java.nio.CharBuffer;

public interface SeedBuilder {
    CharBuffer buildSeed(File pathToFolder) throws IOException;
}
