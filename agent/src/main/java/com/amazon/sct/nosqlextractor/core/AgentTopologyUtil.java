/*
 * Keeps a shared properties file, agents-topology.property under the data root, that maps each
 * agent ID to the public IP of its host. Lookup, register and unregister each open the file
 * read-write and wait for an exclusive file lock. Each then reads the whole file into Properties,
 * and the two writers rewrite it in place before releasing the lock and forcing it to disk. The
 * file lock serializes access across processes sharing the data root, so an agent restarted on the
 * same host can find its earlier ID by IP.
 */
package com.amazon.sct.nosqlextractor.core;

import com.amazon.sct.nosqlextractor.IpUtil;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public final class AgentTopologyUtil {

    private AgentTopologyUtil() {
    }

    /**
     * Returns the first ID whose recorded IP equals this host's public IP, or null when none
     * matches; with several IDs on one IP, the pick follows Properties iteration order.
     */
    @Nullable
    static String getAgentID() throws IOException {
        /*
        This method based on a 'Properties' helper object. It allows to construct a map-based data collection.
         */
        Path path = getAgentsTopologyFile();
        /*
        The agent`s File using a synchronous mode.
         */
        try (RandomAccessFile accessFile = new RandomAccessFile(path.toFile(), "rw")) {
            FileChannel channel = accessFile.getChannel();
            FileLock lock = getFileLock(channel);
            try {
                String ip = getPublicIP();
                Properties properties = readProperty(channel);
                for (Map.Entry<Object, Object> records : properties.entrySet())
                    if (records.getValue().equals(ip)) return (String) records.getKey();
            } finally {
                // Releasing in finally keeps a failed IP lookup or read from leaving the file
                // locked.
                lock.release();
            }
            return null;
        }
    }

    /**
     * Adds or overwrites the entry for agentID with this host's IP. An IOException from opening,
     * locking, reading or writing yields false, but one from creating the file in
     * getAgentsTopologyFile is thrown.
     */
    static boolean registerAgentID(String agentID) throws IOException {
        /*
        This method based on a 'Properties' helper object. It allows to construct a map-based data collection.
         */
        Path path = getAgentsTopologyFile();
        boolean result = true;
        /*
        The agent`s File using a synchronous mode.
         */
        try (RandomAccessFile accessFile = new RandomAccessFile(path.toFile(), "rw")) {
            FileChannel channel = accessFile.getChannel();
            FileLock lock = getFileLock(channel);
            Properties properties = readProperty(channel);
            try {
                properties.setProperty(agentID, getPublicIP());
                writeProperty(properties, channel);
            } finally {
                lock.release();
            }
            // Flushes the written content, not the file metadata, to the storage device.
            channel.force(false);
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    /**
     * Removes the entry only while it still points at this host's IP, so an ID now recorded for
     * another host stays; the file is rewritten only when something was removed.
     */
    static boolean unregisterAgentID(String agentID) throws IOException {
        /*
        This method based on a 'Properties' helper object. It allows to construct a map-based data collection.
         */
        Path path = getAgentsTopologyFile();
        boolean result = true;
        /*
        The agent`s File using a synchronous mode.
         */
        try (RandomAccessFile accessFile = new RandomAccessFile(path.toFile(), "rw")) {
            FileChannel channel = accessFile.getChannel();
            FileLock lock = getFileLock(channel);
            Properties properties = readProperty(channel);
            try {
                String ip = properties.getProperty(agentID);
                if (ip != null && ip.equals(getPublicIP())) {
                    properties.remove(agentID);
                    writeProperty(properties, channel);
                }
            } finally {
                lock.release();
            }
            channel.force(false);
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    private static Properties readProperty(FileChannel channel) throws IOException {
        // A single read of up to 10240 bytes from the start of the file; the buffer position after
        // it is the byte count parsed below.
        ByteBuffer buffer = ByteBuffer.allocate(10 * 1024);
        channel.read(buffer);
        Properties result = new Properties();
        // ByteBuffer.allocate gives an array-backed heap buffer, so this branch runs and copies
        // exactly the bytes read.
        if (buffer.hasArray()) {
            byte[] array = new byte[buffer.position()];
            System.arraycopy(buffer.array(), 0, array, 0, array.length);
            result.load(new ByteArrayInputStream(array));
        }
        return result;
    }

    private static void writeProperty(Properties properties, FileChannel channel) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        properties.store(stream, "This file represent external storage for a agent-ID : agent-IP map.");
        // Truncating first stops a shorter new content from leaving a tail of old entries; the
        // write then starts at offset 0.
        channel.truncate(0);
        channel.write(ByteBuffer.wrap(stream.toByteArray()), 0);
    }

    public static String getPublicIP() throws IOException {
        return IpUtil.getPublicIP();
    }

    /**
     * Polls every 500 ms until tryLock succeeds, since tryLock returns null while another process
     * holds the lock. An overlapping lock held inside this JVM is logged and retried, and an
     * interrupt is logged without ending the loop. It therefore returns only with a lock or by
     * throwing an IOException.
     */
    private static FileLock getFileLock(FileChannel channel) throws IOException {
        FileLock result = null;
        do {
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                Logger.AGENT.writeCriticalError(e);
            }
            try {
                result = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                Logger.AGENT.writeCriticalError(e);
            }
        } while (result == null);
        return result;
    }

    private static Path getAgentsTopologyFile() throws IOException {
        Path path = Paths.get(AgentSettings.getInstance().getData_root().getAbsolutePath(), "agents-topology.property");
        if (Files.notExists(path)) Files.createFile(path);
        return path;
    }

}
