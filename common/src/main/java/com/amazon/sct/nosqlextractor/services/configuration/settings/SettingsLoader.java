package com.amazon.sct.nosqlextractor.services.configuration.settings;

import com.amazon.sct.nosqlextractor.PortUtil;
import com.amazon.sct.nosqlextractor.environment.ServiceEnvironment;
import com.amazon.sct.nosqlextractor.exceptions.SettingsFileException;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;

import org.yaml.snakeyaml.Yaml;

/**
 * Settings loader
 */
public final class SettingsLoader {
    /**
     * The settings file is resolved inside ServiceEnvironment.getSettingsStorageDir().
     */
    static final String SETTINGS_FILE_NAME = "aws-agent-settings.yaml";
    private static AgentSettings agentSettings;

    private SettingsLoader(){
        // hidden
    }

    public static AgentSettings loadSettings() throws IOException {

        // Lazy load without synchronization; concurrent first calls may each parse the file, and
        // the last assignment wins.
        if(SettingsLoader.agentSettings == null) {

            final String configPath = Paths.get(
                    ServiceEnvironment.getSettingsStorageDir(),
                    SettingsLoader.SETTINGS_FILE_NAME)
                    .toString();

            agentSettings = constructSettings(configPath);
        }

        return agentSettings;
    }

    public static LoggerSettings loadLogSetting() throws IOException {
        return SettingsLoader.loadSettings().getLog();
    }

    /**
     * Constructs settings from file
     * @param path Path to file
     * @return Settings
     * @throws IOException if the settings file can't be created or read
     */
    private static AgentSettings constructSettings(String path) throws IOException {
        // This must run before the read, so a missing file is first created and filled with the
        // defaults.
        SettingsLoader.deployDefaultSettings(new File(path));

        byte[] configBytes = SettingsLoader.getFileBody(new URL("file:///" + path));
        Yaml yaml = new Yaml(new ConfigConstructor(AgentSettings.class));
        AgentSettings settings = yaml.loadAs(new ByteArrayInputStream(configBytes), AgentSettings.class);
        // A server.port system property overrides the port from the file and is saved back to
        // storage.
        applyServerPortProperty(settings);
        return settings;
    }

    /**
     * Process Java options
     * @param settings target settings
     */
    private static void applyServerPortProperty(AgentSettings settings){

        final String serverPort = System.getProperty("server.port");
        if(serverPort != null) {
            // Rejects a value that PortUtil does not accept; the error message names the range
            // 1-65535.
            if(!PortUtil.isValidPort(serverPort)){
                throw new SettingsFileException("The specified port isn't a valid port for this use. Enter the number of a free port in the range 1-65535");
            }

            settings.setServer_port(Integer.valueOf(serverPort));

            try {
                // A failed save is only logged; the in-memory override still applies.
                settings.flush();
            }catch (Exception e){
                Logger.AGENT.writeCriticalError("Can`t save to storage [server.port]" + e.getMessage());
            }
        }
    }

    /**
     * Creates the settings file if needed and writes the default settings
     * @param settingsFile File
     * @throws IOException if the file can't be created
     */
    private static void deployDefaultSettings(File settingsFile) throws IOException {
        // The || short-circuits, so when mkdirs creates the directory, createNewFile is skipped
        // and flush is relied on to write the file.
        if(settingsFile.getParentFile().mkdirs() || settingsFile.createNewFile()){
            try {
                AgentSettings.getDefault().flush();
            }catch (Exception e ){
                Logger.AGENT.writeCriticalError(e);
            }
        }
    }


    /**
     * Reads the whole resource behind the given URL
     * @param fileUrl URL of the resource
     * @return Byte value of the given file, empty if the file doesn't exist
     * @throws IOException if reading fails
     */
    private static byte[] getFileBody(URL fileUrl) throws IOException {
        try (InputStream is = fileUrl.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtil.copyStreams(is, out);
            return out.toByteArray();
        } catch (FileNotFoundException noSuchFileException) {
            return new byte[0];
        }
    }


}
