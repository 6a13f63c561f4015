/*
 * Presents a file on a remote node as a java.io.File whose queries run over SFTP through JSch.
 * listFiles, exists, length and read each open their own SSH session and SFTP channel, do one
 * operation and disconnect both in finally, so no connection is held between calls. getInputStream
 * alone leaves both open until the returned stream is closed. The remote location is parentPath
 * and path joined by '/', and the path held by the File superclass is not used for it. Children
 * from listFiles share this object's JSch and NodeInfo, and failures are logged and become empty,
 * null or zero results.
 */
package com.amazon.sct.nosqlextractor.services.configuration.ssh;

import com.amazon.sct.nosqlextractor.SftpFileUtil;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Vector;

public class SftpFile extends File {

    static {
        // The setting is static and so applies to every JSch instance in the JVM; together with
        // FIRST_USE_OF_HOST it lets a host that is not yet known be accepted.
        JSch.setConfig("StrictHostKeyChecking", "ask");
    }

    private final File[] empty = new File[0];
    private final NodeInfo info;
    /**
     * Stays empty unless a parent is given, and then getAbsolutePath uses path alone.
     */
    private String parentPath = "";
    private String path;
    private final JSch jsch;
    /**
     * Set only for files created from a directory listing.
     */
    private ChannelSftp.LsEntry entry;

    /**
     * Takes only a string that SftpFileUtil recognises as an SFTP path; both the node credentials
     * and the remote path are parsed from it. Any other string throws
     * UnsupportedOperationException.
     */
    public SftpFile(
            final String path
    ) {
        super(path);
        if (!SftpFileUtil.isSftpPath(path)) {
            throw new UnsupportedOperationException("No SFTP valid path");
        }
        this.info = SftpFileUtil.getNodeInfo(path);
        this.path = SftpFileUtil.getPath(path);
        jsch = prepareJSch();
    }

    public SftpFile(
            final NodeInfo info,
            final String path
    ) {
        super(path);
        // Backslashes become '/' so that Windows-style separators reach the server as '/'.
        this.path = path.replace("\\", "/");
        this.info = info;
        jsch = prepareJSch();
    }

    /**
     * The node and the parent directory come from parsing location.getAbsolutePath() with
     * SftpFileUtil; childPath is kept as given and joined later by getAbsolutePath.
     */
    public SftpFile(
            final File location,
            final String childPath
    ) {
        super(location, childPath);
        info = SftpFileUtil.getNodeInfo(location.getAbsolutePath());
        parentPath = SftpFileUtil.getPath(location.getAbsolutePath());
        path = childPath;

        jsch = prepareJSch();
    }

    /**
     * Loads KNOWN_HOSTS and, when a key path is set, adds that key, with the passphrase when it is
     * non-empty; only null counts as no key here. With no key and an empty password it only warns.
     * A JSchException is logged and the partly configured JSch is still returned, so the failure
     * shows up at the next connect.
     */
    private JSch prepareJSch() {
        JSch result = new JSch();
        try {
            result.setKnownHosts(SSHClient.KNOWN_HOSTS);
            String publicKeyPath = info.getPublicKeyPath();
            if (Objects.nonNull(publicKeyPath)) {
                File key = new File(publicKeyPath);
                if (Objects.nonNull(info.getPassphrase()) && !info.getPassphrase().equals("")) {
                    result.addIdentity(key.getAbsolutePath(), info.getPassphrase());
                } else {
                    result.addIdentity(key.getAbsolutePath());
                }
            } else if (info.getPassword().equals("")) {
                Logger.SSH.writeWarning("Node [%s] not contains assigned keys and  password are not describe!", info.getIp());
            }
        } catch (JSchException e) {
            Logger.SSH.writeCriticalError(e);
        }
        return result;
    }

    /**
     * Used for each listed entry: the superclass gets only the file name, parentPath is the listed
     * directory's remote path, and the JSch and NodeInfo are shared, not rebuilt.
     */
    private SftpFile(
            final String parentPath,
            final JSch jsch,
            final NodeInfo info,
            final ChannelSftp.LsEntry entry
    ) {
        super(entry.getFilename());
        this.parentPath = parentPath;
        this.path = entry.getFilename();
        this.info = info;
        this.jsch = jsch;
        this.entry = entry;
    }

    /**
     * Connects with a 2000 ms timeout, lists getPath() and wraps every entry the server returns as
     * a child SftpFile. An SFTP error, such as a missing directory, is traced and any other
     * failure is logged; in both cases the result is the empty array rather than null.
     */
    @Override
    public File[] listFiles() {
        ChannelSftp channel = null;
        Session session = null;
        File[] result = this.empty;
        try {
            session = jsch.getSession(info.getUserName(), info.getIp(), info.getPort());
            session.setPassword(info.getPassword());
            session.setUserInfo(SSHClient.FIRST_USE_OF_HOST);
            session.connect(2000);
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            Vector<ChannelSftp.LsEntry> list = channel.ls(getPath());
            result = new File[list.size()];
            for (int i = 0; i < list.size(); i++) {
                result[i] = new SftpFile(getAbsolutePath(), jsch, info, list.get(i));
            }
        } catch (SftpException noSuchFile) {
            Logger.SSH.writeTrace("No More file found");
        } catch (Exception e) {
            Logger.SSH.writeCriticalError(e);
        } finally {
            if (Objects.nonNull(channel)) {
                channel.disconnect();
            }
            if (Objects.nonNull(session)) {
                session.disconnect();
            }
        }
        return result;
    }

    @Override
    public boolean exists() {
        SftpATTRS attrs = getAttrs();
        // A failed stat counts as absent, and so does a permissions string made only of dashes,
        // e.g. "----------"; "drwxr-xr-x" counts as present.
        return Objects.nonNull(attrs) && !attrs.getPermissionsString().matches("-*");
    }

    /**
     * Returns the remote attributes of getAbsolutePath(), or null when connecting or stat fails.
     */
    private SftpATTRS getAttrs() {
        ChannelSftp channel = null;
        Session session = null;
        SftpATTRS result = null;
        try {

            session = jsch.getSession(info.getUserName(), info.getIp(), info.getPort());
            session.setPassword(info.getPassword());
            session.setUserInfo(SSHClient.FIRST_USE_OF_HOST);
            session.connect(2000);
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            result = channel.stat(getAbsolutePath());
        } catch (SftpException noSuchFile) {
            Logger.SSH.writeTrace("No More file found");
        } catch (Exception e) {
            Logger.SSH.writeCriticalError(e);
        } finally {
            if (Objects.nonNull(channel)) {
                channel.disconnect();
            }
            if (Objects.nonNull(session)) {
                session.disconnect();
            }
        }
        return result;
    }

    @Override
    public String getAbsolutePath() {
        // Builds the remote path, not a local one: parent "/data/ks" and path "t.db" give
        // "/data/ks/t.db", and with an empty parent the path stands alone. Backslashes in the
        // result are turned into '/'.
        StringBuilder sb = new StringBuilder();
        if (!parentPath.isEmpty()) {
            sb.append(parentPath).append('/');
        }
        sb.append(path);
        return sb.toString().replace("\\", "/");
    }

    @Override
    public long length() {
        // Gives zero both for an empty file and for a file whose attributes could not be read.
        SftpATTRS attrs = getAttrs();

        if (Objects.isNull(attrs)) {
            return 0;
        }
        return attrs.getSize();
    }

    @Override
    public String getPath() {
        // getPath is the joined remote path, so listFiles asks the server for that full path.
        return getAbsolutePath();
    }

    @Override
    public Path toPath() {
        // Puts the host string directly in front of the remote path, with no separator added, and
        // parses the result with the default local file system.
        return Paths.get(info.getIp() + getAbsolutePath());
    }

    @Override
    public File getParentFile() {
        String fullPath = getAbsolutePath();
        // Cuts at the last '/': "/data/ks/t.db" gives "/data/ks" and "/t.db" gives an empty path.
        // A path with no '/' makes lastIndexOf return -1, and substring then throws.
        return new SftpFile(info, fullPath.substring(0, fullPath.lastIndexOf('/')));
    }

    @Override
    public File getCanonicalFile() {
        // No links or relative parts are resolved; the same object is returned.
        return this;
    }

    @Override
    public String toString() {
        return info.getIp() + getPath();
    }

    /**
     * Downloads from byte offset position to the end of the file into memory in RESUME mode, so
     * position 0 asks for the whole file. It connects without a timeout. On a missing file or any
     * other failure it returns whatever bytes reached storage, possibly none.
     */
    public byte[] read(final long position) {
        ChannelSftp channel = null;
        Session session = null;
        ByteArrayOutputStream storage = new ByteArrayOutputStream();
        try {

            session = jsch.getSession(info.getUserName(), info.getIp(), info.getPort());
            session.setPassword(info.getPassword());
            session.setUserInfo(SSHClient.FIRST_USE_OF_HOST);
            session.connect();
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            BufferedOutputStream buff = new BufferedOutputStream(storage);
            channel.get(getAbsolutePath(), buff, null, ChannelSftp.RESUME, position);
        } catch (SftpException noSuchFile) {
            Logger.SSH.writeTrace("No More file found");
        } catch (Exception e) {
            Logger.SSH.writeCriticalError(e);
        } finally {
            if (Objects.nonNull(channel)) {
                channel.disconnect();
            }
            if (Objects.nonNull(session)) {
                session.disconnect();
            }
        }

        return storage.toByteArray();
    }

    /**
     * Session and channel each get a 15000 ms timeout. The caller must close the returned stream
     * to release the connection; null is returned when opening fails.
     */
    public InputStream getInputStream() {
        ChannelSftp channel = null;
        Session session = null;
        InputStream result = null;
        try {
            session = jsch.getSession(info.getUserName(), info.getIp(), info.getPort());
            session.setPassword(info.getPassword());
            session.setUserInfo(SSHClient.FIRST_USE_OF_HOST);
            session.connect(15000);
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(15000);
            // The connection stays open while the stream is read and is closed with it.
            final ChannelSftp openChannel = channel;
            final Session openSession = session;
            result = new FilterInputStream(channel.get(getAbsolutePath())) {
                @Override
                public void close() throws IOException {
                    super.close();
                    openChannel.disconnect();
                    openSession.disconnect();
                }
            };
        } catch (SftpException noSuchFile) {
            Logger.SSH.writeTrace("No More file found");
        } catch (Exception e) {
            Logger.SSH.writeCriticalError(e);
        }
        // A failed open leaves no stream that owns the connection, so it is closed here; a finally
        // block would also close the connection of a successful stream.
        if (Objects.isNull(result)) {
            if (Objects.nonNull(channel)) {
                channel.disconnect();
            }
            if (Objects.nonNull(session)) {
                session.disconnect();
            }
        }
        return result;
    }
}
