package com.amazon.sct.nosqlextractor.service.settings;

import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;
import com.amazon.sct.nosqlextractor.services.configuration.settings.ConfigConstructor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.introspector.BeanAccess;

/**
 * Task settings loader
 */
public final class SettingsLoader {

    private SettingsLoader() {
        // hidden
    }

    /**
     * Reads <data_root>/<agentID>/<taskID>/settings. A JMX password that can't be decrypted is
     * loaded as ConfigConstructor.NOT_DECRYPTED_PASSWORD.
     */
    public static TaskSettings loadSettings(String agentID, String taskID) throws IOException {
        Yaml yaml = new Yaml(new ConfigConstructor(TaskSettings.class));
        // TaskSettings has no setters: its fields are filled directly.
        yaml.setBeanAccess(BeanAccess.FIELD);
        try (InputStream in = Files.newInputStream(Paths.get(AgentSettings.getInstance().getData_root().getAbsolutePath(),
                agentID, taskID, TaskSettings.SETTINGS_FILE_NAME))) {
            return yaml.loadAs(in, TaskSettings.class);
        }
    }
}
