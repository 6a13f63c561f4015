/*
 * Static helpers for stream copying, reading a data file's numeric index, locating the directory
 * of the running jar, restricting file permissions and deleting directory trees. getJarDir depends
 * on getJarPath. The getID overloads delegate name parsing to FileNameParserUtil.
 */
package com.amazon.sct.nosqlextractor.utils;

import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.logger.SubsystemLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public final class FileUtil
{
    private FileUtil() {
        // prevents default constructor from being created
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 and returns the total byte count. Neither
     * stream is flushed or closed here.
     */
    public static long copyStreams(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[4096];
        long count = 0L;
        int numberOfBytes = 0;
        while (-1 != (numberOfBytes = input.read(buffer)))
        {
            output.write(buffer, 0, numberOfBytes);
            count += numberOfBytes;
        }
        return count;
    }

    /**
     * Returns the index part of the file name. Names that don't fit the parser's layout make it
     * throw.
     */
    public static synchronized Integer getID(File dataFile)
    {
        return FileNameParserUtil.getInstance(dataFile.getName()).getIndex();
    }

    public static synchronized Integer getID(String filename)
    {
        return FileNameParserUtil.getInstance(filename).getIndex();
    }

    /**
     * For "file:/opt/app/x.jar" this yields "/opt/app". It throws NullPointerException when
     * getJarPath returns null.
     */
    public static File getJarDir()
    {
        return new File(getJarPath().getFile()).getParentFile();
    }

    /**
     * When the code-source location contains ".jar!/", the URL is cut just after the first
     * occurrence. Otherwise the whole location is kept. Failures print a stack trace and return
     * null.
     */
    public static URL getJarPath() {
        URL result = null;
        try
        {
            String path = FileUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI().toString();
            String ext = ".jar!/";
            int index = path.indexOf(ext);
            if (index == -1)
            {
                index = path.length();
            }
            else
            {
                index += ext.length();
            }
            result = new URL(path.substring(0, index));
        }
        catch (URISyntaxException | MalformedURLException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public static void set0660PermissionFor(File file, SubsystemLogger logger) {
        // The non-short-circuit "|" runs all five calls. changed is true if any one succeeds.
        // Access is first cleared for everyone, then read and write are granted back to the owner
        // only.
        boolean changed = file.setReadable(false, false) //Remove read, write and execution permissions
                            | file.setWritable(false, false)
                            | file.setExecutable(false, false)
                            | file.setReadable(true, true) //Give read, write permissions to user
                            | file.setWritable(true, true);
        if (changed) {
            logger.writeTrace("Permissions for reading and recording for seed.dat are established!");
        }
    }
    /**
     * Deletes a directory recursively.
     */
    public static void deleteFolder(Path path) {
        // A missing path is a no-op rather than an error.
        if (Files.notExists(path)) {
            return;
        }
        try {
            // The walk visits a directory's files before postVisitDirectory, so each directory is
            // already empty when it is deleted.
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (IOException e) {
            // An IOException stops the walk, so the tree may be left partly deleted.
            Logger.AGENT.writeCriticalError(e);
        }
    }
}
