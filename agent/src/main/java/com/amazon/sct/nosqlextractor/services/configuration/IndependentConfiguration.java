/*
 * Supplies settings that are loaded once, when the class loads, together with application startup,
 * and shared by every instance.
 */
package com.amazon.sct.nosqlextractor.services.configuration;

import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;
import com.amazon.sct.nosqlextractor.services.configuration.settings.SettingsProvider;
import com.amazon.sct.nosqlextractor.services.initialize.AppInitializer;

public class IndependentConfiguration implements Configuration
{
    private static final AgentSettings SETTINGS;
    
    static
    {
        // Settings are fetched before the initializer steps, which then run in the order settings,
        // logger, memento thread, JVM properties.
        SETTINGS = SettingsProvider.getInstance().getCurrentProjectSettings();

        AppInitializer init = AppInitializer.initialize();
        init.initSettings();        // Settings enable
        init.initLogger();          // Logger
        init.initMementoThread();   // Memento thread
        init.initProperty();        // JVM properties
    }

    @Override
    public AgentSettings getSettings()
    {
        return SETTINGS;
    }
}
