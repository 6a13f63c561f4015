/*
 * Builds a static registry of the four supported options once. process parses the arguments into
 * the chosen options, runs each option's action, then ends the JVM with an exit code that depends
 * on the kind of failure, or 0 on success.
 */
package com.amazon.sct.nosqlextractor.services.cli;

import com.amazon.sct.nosqlextractor.exception.InvalidCommandSyntaxException;
import com.amazon.sct.nosqlextractor.exceptions.IdentityFileException;
import com.amazon.sct.nosqlextractor.exceptions.SettingsFileException;
import com.amazon.sct.nosqlextractor.services.cli.option.Option;
import com.amazon.sct.nosqlextractor.services.cli.option.Options;
import com.amazon.sct.nosqlextractor.services.cli.option.wrappers.Configurator;
import com.amazon.sct.nosqlextractor.services.cli.option.wrappers.Cryptographer;
import com.amazon.sct.nosqlextractor.services.cli.option.wrappers.Help;
import com.amazon.sct.nosqlextractor.services.cli.option.wrappers.Mount;

public final class CommandLineProcessor
{
    private CommandLineProcessor() {}

    /**
     * Set of all possible option
     * */
    private static final Options OPTIONS;

    static
    {
        OPTIONS = new Options();
        
        // Help gets the registry it is being added to and keeps the reference, so the options
        // added after it still show in its listing.
        OPTIONS.addOption(new Help(OPTIONS));
        OPTIONS.addOption(new Configurator());
        OPTIONS.addOption(new Mount());
        OPTIONS.addOption(new Cryptographer());
    }

    /**
     * Central point of handling command line options
     * */
    public static void process(String... arg)
    {
        // With no arguments nothing runs and the JVM is not exited, so the caller carries on.
        if (arg.length == 0)
            return;

        try
        {
            // The parsed options sit in a HashSet, so actions run in hash order, not in the order
            // typed.
            for (Option option : new CommandLineParser().parse(OPTIONS, arg))
                option.action();
        }
        catch (InvalidCommandSyntaxException e)
        {
            System.out.println(e.getMessage());
            System.exit(21);
        }
        catch (IdentityFileException e)
        {
            System.out.println(e.getMessage());
            System.exit(2);
        }
        catch (SettingsFileException e)
        {
            System.out.println(e.getMessage());
            System.exit(5);
        }
        catch (UnsupportedOperationException e)
        {
            System.out.println(e.getMessage());
            System.exit(4);
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            System.exit(11);
        }

        // Reached only when every selected action returned without throwing.
        System.exit(0);
    }
}
