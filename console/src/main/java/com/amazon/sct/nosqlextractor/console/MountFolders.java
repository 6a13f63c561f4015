/*
 * Mounts the configuration folder and data root of each remote node onto local paths with sshfs,
 * and checks whether those local paths are mount points. run requires root and the installed sshfs
 * and expect packages. For each non-local node it builds an expect script in one shared
 * StringBuilder, writes it to mount.sh, runs it while drawing a progress line, and deletes it.
 * Each sshfs mount pipes its output through tee into a per-node log, conf_<ip>.log or
 * data_<ip>.log, which the static check methods read back to explain a failed check. A static
 * DEBUG flag makes execution also log a masked copy of the script and the process's error stream.
 */
package com.amazon.sct.nosqlextractor.console;

import com.amazon.sct.nosqlextractor.IpUtil;
import com.amazon.sct.nosqlextractor.console.provider.sshfs.VerifExpect;
import com.amazon.sct.nosqlextractor.console.provider.sshfs.VerifSshfs;
import com.amazon.sct.nosqlextractor.environment.ServiceEnvironment;
import com.amazon.sct.nosqlextractor.exceptions.IdentityFileException;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.logger.MessageType;
import com.amazon.sct.nosqlextractor.services.configuration.settings.SettingsLoader;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.impl.Log4jContextFactory;

public final class MountFolders {

    /**
     * Prefixes for the per-node sshfs log files; the script builders and readErrorFromLogFile must
     * use the same prefix plus ip naming.
     */
    private static final String CONF_PREFIX = "conf_";
    private static final String DATA_PREFIX = "data_";

    private static final String SEPARATOR = System.lineSeparator();

    /**
     * Static, so debugOn affects every instance and stays on for the rest of the JVM; only
     * executeScript reads it.
     */
    private static boolean DEBUG = false;

    /**
     * True only when the process runs as root; run refuses to mount otherwise.
     */
    private boolean canMount;

    private List<NodeInfo> nodeInfos;

    public static void debugOn() {
        DEBUG = true;
    }

    private MountFolders() {
        try {
            // Only a root user gets mounting enabled, the log settings loaded and log4j pointed at
            // the mount-specific /log4j2-mnt.xml configuration.
            if(getOSUserName() != null &&
                    getOSUserName().trim().equals("root")) {
                canMount = true;
                SettingsLoader.loadLogSetting();
                LogManager.setFactory(new Log4jContextFactory());
                LoggerContext context = (LoggerContext) LogManager.getContext(false);
                context.setConfigLocation(MountFolders.class.getResource("/log4j2-mnt.xml").toURI());
            }
        } catch(URISyntaxException | IOException e) {
            // The failure is printed but not rethrown, leaving canMount as it was when the
            // exception occurred.
            System.out.println(e);
        }
    }

    /**
     * Returns a fresh instance on each call, so the root check and the log setup run again every
     * time.
     */
    public static MountFolders getInstance() {
        return new MountFolders();
    }

    /**
     * Local nodes count as mounted. Otherwise both the configuration folder and the data root must
     * be mount points, and the non-short-circuit & runs both checks so each failure is printed.
     */
    public static boolean checkMount(NodeInfo candidate) {

        if(IpUtil.isLocalHost(candidate)){
            return true;
        }

        // Strips the file name from the configured path, e.g. /mnt/n1/conf/cassandra.yaml gives
        // /mnt/n1/conf/.
        String confDir = candidate.getLocalConfigPath().replace("cassandra.yaml", "");

        return isMount(confDir, candidate.getIp(), CONF_PREFIX) &
                isMount(candidate.getLocalDataRoot(), candidate.getIp(), DATA_PREFIX);
    }

    /**
     * Returns true, after a yellow warning, when the local config path is unset or cassandra.yaml
     * does not exist there; returns false when the file exists.
     */
    public static boolean checkMntFolderEmpty(NodeInfo info) {
        String confPath = info.getLocalConfigPath();
        if(confPath == null ||
                confPath.isEmpty() ||
                !new File(info.getLocalConfigPath()).exists()) {
            System.out.println(String.format("%sWarning! Cassandra configuration file 'cassandra.yaml' is missing in folder [%s]%s",
                    "\033[33m",
                    info.getLocalConfigPath(),
                    "\033[0m"));
            return true;
        }
        return false;
    }

    private static boolean isMount(String confDir, String ip, String confOrData) {

        // mountpoint -d prints the major:minor device number of the file system mounted at the
        // folder, and nothing on stdout when the folder is not a mount point.
        ProcessBuilder builder = new ProcessBuilder("mountpoint", "-d", confDir);

        Process process = null;
        try {
            process = builder.start();
        } catch(IOException e) {
            Logger.MOUNT.writeCriticalError(e);
        }
        // If start failed, process is null and the resulting NullPointerException lands in the
        // catch below; the same happens when readLine returns null because nothing was printed.
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {

            process.waitFor();
            String line = reader.readLine();
            // A device number such as 0:53 matches. Any other output means the folder is not
            // mounted, and the sshfs log for this node and folder kind supplies the reason.
            if(line.matches("[\\d|:]+")) {
                return true;
            } else {
                String message = readErrorFromLogFile(ip, confOrData);
                printErrorCheck(confDir, message);
                return false;
            }

        } catch(NullPointerException | IOException | InterruptedException e) {
            String message = e.getMessage();
            // An exception without a message falls back to the sshfs log for its reason.
            if(message == null || "".equals(message)) {
                message = readErrorFromLogFile(ip, confOrData);
            }

            printErrorCheck(confDir, message);
            return false;
        }
    }

    private static void printErrorCheck(String confDir, String message) {
        System.out.println("\033[31m" +
                "Can`t check mnt folder [" +
                confDir +
                "]" + "\033[0m");
        // A reason is printed and logged only when one exists; the literal text "null" also counts
        // as no reason.
        if(message != null &&
                !"null".equals(message) &&
                !"".equals(message)) {
            System.out.println("\033[31m" + "Reason [" + message + "]" + "\033[0m");
            Logger.MOUNT.writeCriticalError(message);
        }
    }

    /**
     * Joins the log lines, indenting each line after the first by eight spaces so they sit under
     * the Reason prefix. Returns null when the log is missing or cannot be read.
     */
    private static String readErrorFromLogFile(String ip, String confOrData) {
        Path logPath = Paths.get(ServiceEnvironment.getLogStorageDir(), confOrData + ip + ".log");
        if(Files.notExists(logPath)) {
            return null;
        }
        try {
            StringBuilder res = new StringBuilder();
            int index = 0;
            for(String line : Files.readAllLines(logPath)) {
                if(index != 0) {
                    res.append("\n        ").append(line);
                } else {
                    res.append(line);
                }
                index++;
            }
            return res.toString();
        } catch(IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void run(NodeInfo info) throws Exception {
        run(Collections.singletonList(info));
    }

    /**
     * Checks root privileges, then the sshfs package, then expect, and stops at the first failure
     * with a red message. One buffer sb is reused for every node.
     */
    public void run(List<NodeInfo> nodeInfos) throws Exception {

        this.nodeInfos = nodeInfos;

        if(!canMount) {
            System.out.println("\033[31m" + "Insufficient privileges. Try to run command with root access grants." + "\033[0m");
            return;
        }

        System.out.println("\033[36m" + "===== Mounting process started =====" + "\033[0m");
        Logger.MOUNT.writeInfo("===== Mounting process started =====");

        if(!VerifSshfs.isInstalled()) {
            System.out.println("\033[31m" + "Package 'sshfs' not installed. Install it and try again." + "\033[0m");
            Logger.MOUNT.writeInfo("Package 'sshfs' not installed. Install it and try again.");
            return;
        }

        if(!VerifExpect.isInstalled()) {
            System.out.println("\033[31m" + "Package 'expect' not installed. Install it and try again." + "\033[0m");
            Logger.MOUNT.writeInfo("Package 'expect' not installed. Install it and try again.");
            return;
        }

        StringBuilder sb = new StringBuilder();

        mount(nodeInfos, sb);

        System.out.println(System.lineSeparator() + "\033[36m" + "===== Mounting process was over =====" + "\033[0m");
        Logger.MOUNT.writeInfo("===== Mounting process was over =====");

    }

    private void mount(List<NodeInfo> targetNodes, StringBuilder sb) throws IOException, InterruptedException {
        for(NodeInfo candidate : targetNodes) {

            // Local nodes need no mount, matching checkMount, which reports them as mounted.
            if(IpUtil.isLocalHost(candidate)) {
                System.out.println("Node [" + candidate.getIp() + "] is local. Mounting skipped.");
                continue;
            }

            System.out.println("Node [" + candidate.getIp() + "] mounting started.");

            if(!existsCandidateTargetFolders(candidate)) {
                continue;
            }

            // The script must be built into sb before processScript writes sb to disk.
            buildScript(candidate, sb);
            processScript(candidate, sb);

        }
    }

    private String getOSUserName() {
        return System.getProperty("user.name");
    }

    private boolean existsCandidateTargetFolders(NodeInfo candidate) {
        return true;
    }

    /**
     * An old mount.sh is removed first because Files.createFile fails when the file already
     * exists. The file holds the sent passwords as plain text until dropScript removes it after
     * executeScript returns.
     */
    private void processScript(NodeInfo candidate, StringBuilder sb) throws IOException, InterruptedException {

        Path scriptPath = Paths.get(ServiceEnvironment.getRootProjectStorageDir(), "mount.sh");

        if(Files.exists(scriptPath)) {
            dropScript(scriptPath);
        }


        uploadScript(scriptPath, sb);
        executeScript(candidate, scriptPath);
        dropScript(scriptPath);
    }

    private void buildScript(NodeInfo candidate, StringBuilder sb) {

        // StringBuilder.delete clamps the end index to the current length, so this empties
        // whatever the previous node left in the buffer.
        sb.delete(0, Integer.MAX_VALUE);

        // Order matters: the header spawns the bash shell that the configuration and data root
        // sections then send commands to.
        prepareBashScript(sb);
        attachConfiguration(candidate, sb, false);
        attachDataRoot(candidate, sb, false);

    }

    private void dropScript(Path scriptPath) throws IOException {
        Files.delete(scriptPath);
    }

    private void uploadScript(Path scriptPath, StringBuilder sb) throws IOException {
        // The file is created with owner-only rwx before any content is written, so bash can
        // execute it directly and no other user gets any permission on it.
        Files.createFile(scriptPath, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        Files.write(scriptPath, sb.toString().getBytes());
    }

    private void executeScript(NodeInfo candidate, Path pathToScript) throws IOException, InterruptedException {

        // bash -c with the path runs the file as a command, so its expect shebang line selects the
        // interpreter.
        ProcessBuilder builder = new ProcessBuilder("/bin/bash", "-c", pathToScript.toString());
        Process process = builder.start();

        Thread error = null;

        if(DEBUG) {
            error = processDebug(candidate, process);
            error.start();
        }

        PrintStream out = System.out;

        // step grows by 1/37 per 333 ms tick, so the partial bar lasts about 37 ticks, roughly 12
        // seconds. After that the loop blocks in waitFor and prints the full bar once, followed by
        // a newline.
        double step = 0d;
        while(process.isAlive()) {
            if(step < 1) {
                TimeUnit.MILLISECONDS.sleep(333);
                out.print("\r");
                out.print(TerminalUtils.progress(step, 30));
            } else {
                process.waitFor();
                out.print("\r");
                out.println(TerminalUtils.progress(1d, 30));
            }
            step += 1.0 / 37.0;
        }

        if(error != null) {
            // Waits at most two seconds for the debug thread to drain the rest of the error
            // stream.
            error.join(2_000);
        }

    }

    /**
     * Logs a copy of the script built with skipPass true, so secrets appear as ***, with the sleep
     * commands removed. It then returns an unstarted thread that copies the process's error stream
     * into the mount log.
     */
    private Thread processDebug(NodeInfo candidate, Process process) {
        StringBuilder sb = new StringBuilder();
        prepareBashScript(sb);
        attachConfiguration(candidate, sb, true);
        attachDataRoot(candidate, sb, true);
        Logger.MOUNT.writeInfo(sb.toString().replace("sleep 3", ""));
        return inheritIO(process.getErrorStream(), MessageType.ERROR);
    }

    private Thread inheritIO(final InputStream src, final MessageType type) {
        return new Thread(() -> {
            // The loop ends when the stream reaches end of file, that is, when the process closes
            // its error output.
            BufferedReader reader = new BufferedReader(new InputStreamReader(src));

            try {
                String result = null;
                while((result = reader.readLine()) != null) {
                    Logger.MOUNT.write(type, result);
                }

            } catch(IOException e) {
                Logger.MOUNT.writeCriticalError(e);
            }

        });

    }

    /**
     * Writes the expect script header that spawns a bash shell.
     *
     * @param sb script buffer
     */
    private void prepareBashScript(StringBuilder sb) {
        sb.append("#!/usr/bin/expect").append(SEPARATOR);
        // Each later expect in the script waits at most three seconds for the text bash_prompt
        // before moving on.
        sb.append("set timeout 3").append(SEPARATOR);
        sb.append("spawn /bin/bash").append(SEPARATOR);
        sb.append("expect \"bash_prompt\"").append(SEPARATOR);
    }

    private void attachDataRoot(NodeInfo candidate, StringBuilder sb, boolean skipPass) {

        sb.append("send_user \"Shell spawned.\\n\"").append(SEPARATOR);

        // Unmounts the local data root lazily before mounting. The path is shell-quoted first and
        // then Tcl-escaped, so it survives inside the double-quoted send string.
        sb.append("send -- \"")
                .append("sudo umount ")
                .append(" -l ")
                .append(tclEscape(shellQuote(candidate.getLocalDataRoot())))
                .append("\\r\"")
                .append(SEPARATOR);

        sb.append("expect \"bash_prompt\"").append(SEPARATOR);

        // A trailing slash is added when missing, e.g. /var/lib/cassandra becomes
        // /var/lib/cassandra/.
        String nodeDataRoot = candidate.getNodeDataRoot().trim();
        if(nodeDataRoot.charAt(nodeDataRoot.length() - 1) != '/') {
            nodeDataRoot += "/";
        }

        String sshFSCommand = buildSshfsCommand(
                nodeDataRoot,
                candidate.getLocalDataRoot(),
                candidate,
                Paths.get(ServiceEnvironment.getLogStorageDir(), DATA_PREFIX + candidate.getIp() + ".log").toString()
        );

        // Only the real build prints the command; the masked debug build stays silent.
        if(!skipPass) {
            printOutCommand(sshFSCommand);
        }

        sb
                .append("send -- \"").append(tclEscape(sshFSCommand)).append("\\r\"")
                .append("\n").append(SEPARATOR);

        // The fixed pause gives sshfs time to prompt before a passphrase or password is typed.
        sb.append("sleep 3").append(SEPARATOR);

        // input ssh pass
        if(!isPassPhraseEmpty(candidate)) {
            // A key passphrase takes priority and the method returns early, so the password is
            // never sent when a passphrase is set.
            sb.append("send -- \"").append(skipPass ? "***" : tclEscape(candidate.getPassphrase())).append("\\r\"").append(SEPARATOR);
            sb.append("send_user \"\\n\"").append(SEPARATOR);
            sb.append("sleep 3").append(SEPARATOR);
            return;
        }
        // The password is sent only when no key path is configured and the password is non-empty;
        // with a key and no passphrase, nothing is typed.
        if(isPublicKeyEmpty(candidate) &&
                !candidate.getPassword().isEmpty()) {
            sb.append("send -- \"").append(skipPass ? "***" : tclEscape(candidate.getPassword())).append("\\r\"").append(SEPARATOR);
            sb.append("send_user \"\\n\"").append(SEPARATOR);
        }
        sb.append("sleep 3").append(SEPARATOR);

    }

    /**
     * Wraps a value in single quotes for bash, closing and reopening the quotes around each
     * embedded quote: a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Backslash-escapes the characters Tcl treats specially inside a double-quoted string
     * (backslash, double quote, brackets and dollar), so send passes them through literally; e.g.
     * a$b becomes a\$b.
     */
    private static String tclEscape(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for(char c : value.toCharArray()) {
            if(c == '\\' || c == '"' || c == '[' || c == ']' || c == '$') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    private boolean isPublicKeyEmpty(NodeInfo candidate) {
        String path = candidate.getPublicKeyPath();
        return path == null || path.isEmpty();
    }

    private boolean isPassPhraseEmpty(NodeInfo candidate) {
        String passPhrase = candidate.getPassphrase();
        return passPhrase == null || passPhrase.isEmpty();
    }

    /**
     * Follows the same sequence as attachDataRoot but for the configuration folder, except that a
     * fixed three-second sleep follows the unmount instead of waiting for bash_prompt.
     */
    private void attachConfiguration(NodeInfo candidate, StringBuilder sb, boolean skipPass) {

        sb.append("send_user \"Shell spawned.\\n\"").append(SEPARATOR);

        // The local mount point is the folder that holds cassandra.yaml.
        String pathToConf = candidate.getLocalConfigPath().replace("cassandra.yaml", "");

        sb.append("send -- \"")
                .append("sudo umount ")
                .append(" -l ")
                .append(tclEscape(shellQuote(pathToConf)))
                .append("\\r\"")
                .append(SEPARATOR);

        sb.append("sleep 3").append(SEPARATOR);

        String nodeConfPath = candidate.getNodeConfigPath().trim();
        if(nodeConfPath.charAt(nodeConfPath.length() - 1) != '/') {
            nodeConfPath += "/";
        }

        String sshFSCommand = buildSshfsCommand(
                nodeConfPath,
                pathToConf,
                candidate,
                Paths.get(ServiceEnvironment.getLogStorageDir(), CONF_PREFIX + candidate.getIp() + ".log").toString()
        );

        if(!skipPass) {
            printOutCommand(sshFSCommand);
        }

        sb
                .append("send -- \"").append(tclEscape(sshFSCommand)).append("\\r\"")
                .append("\n").append(SEPARATOR);

        sb.append("sleep 3").append(SEPARATOR);

        // input ssh pass
        if(!isPassPhraseEmpty(candidate)) {
            sb.append("send -- \"").append(skipPass ? "***" : tclEscape(candidate.getPassphrase())).append("\\r\"").append(SEPARATOR);
            sb.append("send_user \"\\n\"").append(SEPARATOR);
            sb.append("sleep 3").append(SEPARATOR);
            return;
        }

        if(isPublicKeyEmpty(candidate) &&
                !candidate.getPassword().isEmpty()) {
            sb.append("send -- \"").append(skipPass ? "***" : tclEscape(candidate.getPassword())).append("\\r\"").append(SEPARATOR);
            sb.append("send_user \"\\n\"").append(SEPARATOR);
        }

        sb.append("sleep 3").append(SEPARATOR);

    }

    private void printOutCommand(String sshFSCommand) {
        System.out.println("Will be executed command:");
        System.out.println(sshFSCommand);
    }

    /**
     * For user u, host h, port 22 and no key, this produces: sudo sshfs 'u@h:/etc/cassandra/'
     * '/mnt/conf/' -p '22' -o allow_other -o StrictHostKeyChecking=accept-new 2>&1 | sudo tee
     * '<log>'. Piping through tee writes sshfs output, errors included, to the log that isMount
     * reads back.
     */
    private String buildSshfsCommand(String nodePath,
                                     String localPath,
                                     NodeInfo candidate,
                                     String pathToLog) {

        StringBuilder builder = new StringBuilder("sudo sshfs ")
                .append(shellQuote(candidate.getUserName() + "@" + candidate.getIp() + ":" + nodePath)).append(" ")
                .append(shellQuote(localPath)).append(" -p ")
                .append(shellQuote(String.valueOf(candidate.getPort()))).append(" ")
                .append("-o allow_other ")
                .append("-o StrictHostKeyChecking=accept-new");

        // A key path adds an IdentityFile option; a directory is first replaced by one file inside
        // it.
        if(!isPublicKeyEmpty(candidate)) {
            builder.append(" -o IdentityFile=").append(shellQuote(prepareIdentityFile(candidate.getPublicKeyPath())));
        }

        builder.append(" 2>&1 | sudo tee ")
                .append(shellQuote(pathToLog));

        return builder.toString();

    }

    /**
     * A directory yields the first entry of listFiles, whose order File does not guarantee. An
     * empty directory raises IdentityFileException, and any other path is returned unchanged.
     */
    private String prepareIdentityFile(String path) {
        File keyFile = new File(path);
        if(keyFile.isDirectory()) {
            if(keyFile.listFiles().length > 0) {
                return keyFile.listFiles()[0].getAbsolutePath();
            }
            throw new IdentityFileException("There isn't key file in " + path);
        }
        return path;
    }

}
