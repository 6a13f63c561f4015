package com.amazon.sct.nosqlextractor.services.cli.option.wrappers;

import com.amazon.sct.nosqlextractor.console.MountFolders;
import com.amazon.sct.nosqlextractor.exceptions.SettingsFileException;
import com.amazon.sct.nosqlextractor.services.cli.option.Option;
import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;
import com.amazon.sct.nosqlextractor.services.configuration.settings.SettingsLoader;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import java.io.IOException;

/**
 * The extended class is used as option wrapper for class
 * {@link MountFolders}
* */

public class Mount extends Option
{
    public Mount()
    {
        super("-mnt",
                "--mount",
                "The process of mounting remote directory as local ones using the protocol SSH.",
                "--mount");
    }


    @Override
    public void action() throws Exception
    {
        /*
         * Loads the settings beforehand; utilities such as MountFolders
         * use the preloaded settings.
         * */
        try
        {
            // Settings must be loaded before reading AgentSettings below, which relies on the
            // loaded state.
            SettingsLoader.loadSettings();
        }
        catch (IOException e)
        {
            // An IO failure becomes SettingsFileException, which ends the process with exit code
            // 5.
            throw new SettingsFileException("Can`t upload aws-agent-settings.yaml.");
        }

        /* Sets the debug mode */
        if (!getValues().isEmpty() && getValues().get(0).equalsIgnoreCase("debug"))
            MountFolders.debugOn();

        MountFolders.getInstance().run(AgentSettings.getInstance().getTarget_nodes());

        /* Checks the mount and the mount folder of every target node */
        for (NodeInfo info : AgentSettings.getInstance().getTarget_nodes())
        {
            MountFolders.checkMount(info);
            MountFolders.checkMntFolderEmpty(info);
        }
    }
}
