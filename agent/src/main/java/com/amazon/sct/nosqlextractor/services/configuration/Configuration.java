/*
 * Contract for any source that supplies the agent's settings object.
 */
package com.amazon.sct.nosqlextractor.services.configuration;

import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;

public interface Configuration
{
    AgentSettings getSettings();
}
