/*
 * Runs shell commands on a remote node over SSH through JSch and returns their standard output as
 * text. The constructor sets up authentication from NodeInfo (a password, or a key file with an
 * optional passphrase) and connects at once. A failed connect leaves session null, and sendCommand
 * tries to connect again before running a command. getOsType reads the server's version banner and
 * close disconnects. SftpFile reuses KNOWN_HOSTS and FIRST_USE_OF_HOST for its own sessions, which
 * is why they are package-visible.
 */
package com.amazon.sct.nosqlextractor.services.configuration.ssh;

import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazon.sct.nosqlextractor.structures.OSInfo;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class SSHClient implements AutoCloseable {

    private static final String COMMAND_TYPE = "exec";
    /**
     * Looked for inside the server version banner to recognise a Windows host.
     */
    private static final String MATCH_MICROSOFT = "Microsoft";
    /**
     * Host keys are checked against the user's known_hosts: a host seen for the first time is noted
     * there, a host whose key has changed is refused.
     */
    static final String KNOWN_HOSTS = System.getProperty("user.home") + "/.ssh/known_hosts";
    /**
     * Answers yes only to prompts whose text says host authenticity can't be established or that a
     * file does not exist; any other yes/no question gets no. It never supplies a password or
     * passphrase, so credentials come only from setPassword and addIdentity.
     */
    static final UserInfo FIRST_USE_OF_HOST = new UserInfo() {
        @Override
        public boolean promptYesNo(String message) {
            return message.contains("can't be established") || message.contains("does not exist");
        }

        @Override
        public String getPassphrase() {
            return null;
        }

        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public boolean promptPassword(String message) {
            return false;
        }

        @Override
        public boolean promptPassphrase(String message) {
            return false;
        }

        @Override
        public void showMessage(String message) {
        }
    };

    private final JSch libJSch;
    private final NodeInfo nodeInfo;
    private Session session;

    /**
     * Connects straight away. A connection failure is only logged, so a constructed client may
     * have no session, but an UnsupportedOperationException from configJSch leaves the
     * constructor.
     */
    public SSHClient(NodeInfo nodeInfo) {
        this.nodeInfo = nodeInfo;
        libJSch = new JSch();
        configJSch();
        connect();
    }

    /**
     * JSch.setConfig is static, so the "ask" policy applies to every JSch instance in the JVM. A
     * known_hosts file that cannot be loaded is only traced. Keys are set up only when the
     * password is null or empty, and then a missing key path throws UnsupportedOperationException,
     * which the JSchException catch does not stop. A key that fails to load is traced and
     * connecting goes ahead without it.
     */
    private void configJSch() {
        if (Objects.nonNull(libJSch)) {
            JSch.setConfig("StrictHostKeyChecking", "ask");
            try {
                libJSch.setKnownHosts(KNOWN_HOSTS);
            } catch (JSchException e) {
                Logger.SSH.writeTrace(e.getMessage());
            }
            if ("".equals(nodeInfo.getPassword()) || nodeInfo.getPassword() == null) {
                try {
                    if ("".equals(nodeInfo.getPublicKeyPath()) || nodeInfo.getPublicKeyPath() == null) {
                        throw new UnsupportedOperationException("Key for " + nodeInfo.getIp() + " not found!");
                    } else {
                        // The passphrase is passed only when it is non-empty.
                        if (Objects.nonNull(nodeInfo.getPassphrase()) && !nodeInfo.getPassphrase().equals("")) {
                            libJSch.addIdentity(nodeInfo.getPublicKeyPath(), nodeInfo.getPassphrase());
                        } else {
                            libJSch.addIdentity(nodeInfo.getPublicKeyPath());
                        }
                    }
                } catch (JSchException e) {
                    Logger.SSH.writeTrace(e.getMessage());
                }
            }
        }
    }

    /**
     * Sets session only when the connect succeeds; on a JSchException it logs, resets session to
     * null and returns, so callers test session instead of catching.
     */
    private void connect() {
        Logger.SSH.writeTrace("Try connect to ssh server by ip %s userName %s", nodeInfo.getIp(), nodeInfo.getUserName());
        try {
            session = libJSch.getSession(nodeInfo.getUserName(), nodeInfo.getIp(), nodeInfo.getPort());
            session.setPassword(nodeInfo.getPassword());
            session.setUserInfo(FIRST_USE_OF_HOST);
            session.connect();
        } catch (JSchException e) {
            Logger.SSH.writeError(e);
            session = null;
            return;
        }
        Logger.SSH.writeTrace("Successful connect to ssh server by ip %s userName %s", nodeInfo.getIp(), nodeInfo.getUserName());
    }

    /**
     * Each command gets its own exec channel on the shared session. Returns null when no session
     * can be made or when opening the channel or reading fails.
     */
    public String sendCommand(String command) {
        if (Objects.isNull(session)) {
            connect();
        }
        if (Objects.nonNull(session)) {
            Logger.SSH.writeTrace("Execute command on ip %s userName %s", nodeInfo.getIp(), nodeInfo.getUserName());
            StringBuilder outputBuffer = new StringBuilder();
            try {
                Channel channel = session.openChannel(COMMAND_TYPE);
                ((ChannelExec) channel).setCommand(command);
                InputStream commandOutput = channel.getInputStream();
                channel.connect();
                // Reads until end of stream, that is until the remote side closes its output. Each
                // byte is cast to one char, so bytes above 127 become single chars and are not
                // decoded as UTF-8.
                int readByte = commandOutput.read();
                while (readByte != -1) {
                    outputBuffer.append((char) readByte);
                    readByte = commandOutput.read();
                }
                channel.disconnect();
            } catch (IOException | JSchException e) {
                Logger.SSH.writeCriticalError(e);
                return null;
            }
            return outputBuffer.toString();
        }
        return null;
    }

    /**
     * Formats before sending: ("ls %s", "/tmp") sends "ls /tmp". A literal % in a command must be
     * written as %% when this overload is used.
     */
    public String sendCommand(String command, final Object... args) {
        return sendCommand(String.format(command, args));
    }

    /**
     * A banner containing "Microsoft" means WINDOWS; any other banner, and having no session,
     * gives UNIX.
     */
    public OSInfo getOsType() {
        if(Objects.nonNull(session) && session.getServerVersion().contains(MATCH_MICROSOFT)) {
            return OSInfo.WINDOWS;
        } else {
            return OSInfo.UNIX;
        }
    }

    @Override
    public void close() {
        // session stays null when the connection could not be established
        if (Objects.nonNull(session)) {
            session.disconnect();
        }
    }
}
