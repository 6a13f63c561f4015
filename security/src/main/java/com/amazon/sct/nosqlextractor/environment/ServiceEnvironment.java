package com.amazon.sct.nosqlextractor.environment;

import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.structures.DatabaseVersion;
import com.amazon.sct.nosqlextractor.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;

/**
 * Folders and facts of the running agent. Every folder lies under one home folder: the folder of
 * the running jar, or the one named by the system property "agent.home".
 */
public final class ServiceEnvironment {
    private static final String HOME_PROPERTY = "agent.home";
    /**
     * Release file of the Cassandra library that the origin module on the class path reads with.
     */
    private static final String ORIGIN_VERSION_RESOURCE = "org/apache/cassandra/config/version.properties";

    private ServiceEnvironment() {
    }

    /**
     * The property is read on every call, so changing "agent.home" at runtime moves every folder
     * returned below.
     */
    private static String getHome() {
        String home = System.getProperty(HOME_PROPERTY);
        // A relative "agent.home" is resolved against the process working directory.
        return (home != null ? new File(home) : FileUtil.getJarDir()).getAbsolutePath();
    }

    private static String getDir(String name) {
        return new File(getHome(), name).getPath();
    }

    public static String getRootProjectStorageDir() {
        return getHome();
    }

    public static String getSettingsStorageDir() {
        return getDir("settings");
    }

    public static String getLogStorageDir() {
        return getDir("log");
    }

    public static String getMntStorageDir() {
        return getDir("mnt");
    }

    public static String getSeedStorage() {
        return getDir("seed");
    }

    public static String getMainProjectFile() {
        return new File(FileUtil.getJarPath().getFile()).getAbsolutePath();
    }

    /**
     * The origin module comes inside the agent jar, so the loader of this class sees it.
     */
    public static ClassLoader getCustomLoader() {
        return ServiceEnvironment.class.getClassLoader();
    }

    /**
     * The major release of the Cassandra library on the class path: the data it reads.
     */
    public static DatabaseVersion[] getSupportedDatabaseVersionsRange() {
        // A missing resource or an IOException yields an empty array rather than an exception.
        try (InputStream in = getCustomLoader().getResourceAsStream(ORIGIN_VERSION_RESOURCE)) {
            if (in != null) {
                Properties release = new Properties();
                release.load(in);
                // Only the major part is kept, for example "4.0.11" becomes "4".
                return new DatabaseVersion[]{new DatabaseVersion(release.getProperty("CassandraVersion").split("\\.")[0])};
            }
        } catch (IOException e) {
            Logger.AGENT.writeError(e);
        }
        return new DatabaseVersion[0];
    }

    public static String getAgentVersion() {
        // The manifest Implementation-Version is null when the class is not loaded from a jar that
        // declares it, hence "unknown".
        return Objects.toString(ServiceEnvironment.class.getPackage().getImplementationVersion(), "unknown");
    }

    public static String description() {
        // Each call repeats every lookup, including reading the release resource.
        return "agent version: " + getAgentVersion()
                + ", home: " + getRootProjectStorageDir()
                + ", main file: " + getMainProjectFile()
                + ", supported database versions: " + Arrays.toString(getSupportedDatabaseVersionsRange());
    }
}
