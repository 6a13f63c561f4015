/*
 * Registers the -c/--configure option, whose action runs the settings preparation routine.
 */
package com.amazon.sct.nosqlextractor.services.cli.option.wrappers;

import com.amazon.sct.nosqlextractor.console.PrepareSettings;
import com.amazon.sct.nosqlextractor.services.cli.option.Option;

/**
 * The utility class which is used as wrapper for {@link PrepareSettings} class
 * */

public class Configurator extends Option
{
    public Configurator()
    {
        super("-c",
                "--configure",
                "The process of creating and configuring the extractor.",
                "--configure");
    }

    @Override
    public void action() throws Exception
    {
        try
        {
            // Any failure is printed and swallowed here, so process still exits with 0 after a
            // failed configuration.
            PrepareSettings.getInstance().run();
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }
}
