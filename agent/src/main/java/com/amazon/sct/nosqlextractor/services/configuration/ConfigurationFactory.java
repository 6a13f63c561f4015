/*
 * Picks a settings source by enum constant. Each constant holds a Configuration class that
 * getConfiguration instantiates reflectively, and INDEPENDENT is the only constant.
 */
package com.amazon.sct.nosqlextractor.services.configuration;

import com.amazon.sct.nosqlextractor.logger.Logger;

public class ConfigurationFactory
{
    /**
     * Creates a configuration instance for the selected storage
     * */

    public enum ConfigurationStorage
    {
        INDEPENDENT(IndependentConfiguration.class);

        private Class<? extends Configuration> configurationClass;

        ConfigurationStorage(Class<? extends Configuration> configurationClass)
        {
            this.configurationClass = configurationClass;
        }

        public Configuration getConfiguration()
        {
            Configuration configuration = null;

            try
            {
                // Needs an accessible no-argument constructor, and builds a new instance on each
                // call.
                configuration = configurationClass.newInstance();
            }
            catch (InstantiationException|IllegalAccessException e)
            {
                // On failure the error is logged and null is returned, so callers must handle
                // null.
                Logger.AGENT.writeCriticalError(e);
            }

            return configuration;
        }
    }

    protected ConfigurationFactory() {}
}
