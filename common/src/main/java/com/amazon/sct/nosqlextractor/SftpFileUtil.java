/*
 * Treats any path containing four dot-separated groups of one to three digits as a remote SFTP
 * path. It splits such a path into the node address and the part after it. isSftpFile also accepts
 * any SftpFile instance. getNodeInfo looks up the node for the address, and getPath returns the
 * remainder with backslashes turned into slashes.
 */
package com.amazon.sct.nosqlextractor;

import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.services.configuration.ssh.SftpFile;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SftpFileUtil {
    private SftpFileUtil() {
    }

    private static final Pattern IP = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(.*)");

    public static boolean isSftpFile(File file) {
        if (file instanceof SftpFile) {
            return true;
        }
        return isSftpPath(file.getAbsolutePath());
    }

    public static boolean isSftpPath(Path path) {
        return isSftpPath(path.toString());
    }

    public static boolean isSftpPath(String path) {
        return IP.matcher(path).find();
    }

    public static NodeInfo getNodeInfo(String path) {
        Matcher matcher = IP.matcher(path);
        // Check isSftpPath first: without a match only a trace is written, and matcher.group then
        // throws IllegalStateException.
        if (!matcher.find()) {
            Logger.SSH.writeTrace("Path is not contain ip to folder %s", path);
        }
        return NodeInfo.getNode(matcher.group(1));
    }

    public static String getPath(String path) {
        Matcher matcher = IP.matcher(path);
        if (!matcher.find()) {
            Logger.SSH.writeTrace("Path is not contain subpah to folder %s", path);
            return path;
        }
        return matcher.group(2).replace("\\", "/");
    }

    public static Path getPath(Path path) {
        return Paths.get(getPath(path.toString()));
    }
}
