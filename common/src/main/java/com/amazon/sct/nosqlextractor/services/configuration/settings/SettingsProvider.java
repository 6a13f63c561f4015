/*
 * Exposes one shared instance whose first request loads the agent settings once through
 * SettingsLoader into a static field.
 */
package com.amazon.sct.nosqlextractor.services.configuration.settings;

public class SettingsProvider {

    private static AgentSettings currentSettings;

    private static class SingletonHolder {
        static final SettingsProvider HOLDER_INSTANCE = new SettingsProvider();

        static {
            // Runs during holder initialization on the first getInstance call, after
            // HOLDER_INSTANCE is created. A load failure becomes a VerifyError, and the JVM
            // reports later getInstance calls as NoClassDefFoundError.
            try {
                currentSettings = SettingsLoader.loadSettings();
            } catch (Exception e) {
                throw new VerifyError("aws-agent-settings.yaml file is incorrect or missing, please reconfigure extractor " + e.getMessage() );
            }
        }
    }

    public static SettingsProvider getInstance() {
        return SingletonHolder.HOLDER_INSTANCE;
    }

    public AgentSettings getCurrentProjectSettings() {
        return currentSettings;
    }

}
