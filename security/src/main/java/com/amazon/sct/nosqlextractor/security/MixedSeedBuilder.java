/*
 * Produces the 32-character key seed for CryptographicManager from a per-installation file of
 * random bytes combined with a constant string. On first use seed.dat is created, narrowed to
 * owner access and filled with 32 bytes from SecureRandom; later calls read it back, requiring it
 * to be readable, writable and no longer than 32 bytes. The bytes then go through mixed, which
 * yields the ASCII character buffer returned to the caller.
 */
package com.amazon.sct.nosqlextractor.security;

import com.amazon.sct.nosqlextractor.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AccessControlException;
import java.security.SecureRandom;

public class MixedSeedBuilder implements SeedBuilder {
    private final CharBuffer constSeed = CharBuffer.wrap("REPLACE_WITH_32_CHARACTER_SEED__".toCharArray());
    private static final String FILE_NAME = "seed.dat";

    @Override
    public CharBuffer buildSeed(File pathToFolder) throws IOException {
        File seedFile = new File(pathToFolder, FILE_NAME);
        byte[] seeds;
        if (!seedFile.exists() && seedFile.createNewFile()) {
            Logger.CRYPTOGRAPHER.writeTrace("Seed key [%s] was success create!");
            set0660PermissionFor(seedFile);
            // The generated bytes are returned even when writing them fails, since fillNewSeedFile
            // only logs the IOException.
            seeds = fillNewSeedFile(seedFile, new SecureRandom().generateSeed(32));
        } else {
            if (seedFile.canRead() && seedFile.canWrite()) {
                seeds = readFile(seedFile);
            } else {
                throw new AccessControlException("Security SEED file permissions are incorrect.");
            }
        }
        return mixed(seeds);
    }

    private File getFile(String pathToFolder) {
        File file = new File(pathToFolder, FILE_NAME);
        if (file.exists()) {
            return file;
        }
        return null;
    }

    private byte[] readFile(File file) throws IOException {
        int length = (int) file.length();
        // A file over 32 bytes is rejected as corrupted; an empty file gives an empty array.
        if (length <= 32) {
            byte[] buffer = new byte[length];
            if (length == 0) {
                return buffer;
            }
            try (InputStream inputStream = new FileInputStream(file)) {
                inputStream.read(buffer, 0, length);
            }
            return buffer;
        } else {
            throw new SecurityException("Security seed file was corrupted.");
        }
    }

    private byte[] fillNewSeedFile(File seedFile, byte[] seed) {
        try (OutputStream stream = new FileOutputStream(seedFile)) {
            stream.write(seed);
            stream.flush();
        } catch (IOException e) {
            Logger.CRYPTOGRAPHER.writeCriticalError("Seed.dat file was not created!%s", e);
        }
        return seed;
    }

    // Interleaves pairs of seed bytes with pairs of the constant seed and keeps the first 32 bytes.
    private CharBuffer mixed(byte[] seed) {
        byte[] constant = Charset.defaultCharset().encode(constSeed).array();
        byte[] res = new byte[seed.length + constant.length];
        // With a 32-byte seed and constant the bound is 30, so i takes 0, 2, ... 28; each constant
        // pair written at i + 2 is overwritten by the next seed pair, leaving seed bytes 0 to 29
        // followed by constant bytes 28 and 29.
        for (int i = 0; i < (constant.length <= seed.length ? constant.length - 2 : seed.length - 2); i += 2) {
            System.arraycopy(seed, i, res, i, 2);
            System.arraycopy(constant, i, res, i + 2, 2);
        }
        return StandardCharsets.US_ASCII.decode(ByteBuffer.wrap(res, 0, 32));
    }

    private void set0660PermissionFor(File file) {
        // Single | makes all calls run: access is first removed for everyone, then read and write
        // are granted to the owner only.
        boolean changed = file.setReadable(false, false) | file.setWritable(false, false) | file.setExecutable(false, false);
        if (changed | file.setReadable(true, true) | file.setWritable(true, true)) {
            Logger.CRYPTOGRAPHER.writeTrace("Permissions for reading and recording for seed.dat are established!");
        }
    }
}
