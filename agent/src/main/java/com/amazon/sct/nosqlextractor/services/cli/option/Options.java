package com.amazon.sct.nosqlextractor.services.cli.option;

import com.amazon.sct.nosqlextractor.exception.InvalidCommandSyntaxException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set of available variations of options(in {@link CommandLineProcessor#OPTIONS})
 * Everyone option have a short and long literal name
 * */

public class Options implements Iterable<Option>
{
    private Set<Option> options;

    public Options()
    {
        options = new HashSet<>();
    }

    private static final char PREFIX = '-';

    /**
     * Check for existence the prefix in option key
     * */
    public static boolean isOption(String arg)
    {
        // Fails on an empty string, because charAt(0) runs before the length check; a lone "-" is
        // treated as a value.
        return (arg.charAt(0) == PREFIX) && (arg.length() > 1);
    }

    /**
     * Add option to supported table.
     * */
    public void addOption(Option option)
    {
        // Duplicate registration is a programming error and fails at class initialisation.
        if (!options.add(option))
            throw new RuntimeException("Options with -" + option.getName() + " or --" + option.getLongName() + " already contained in the list of supported options!");
    }

    /**
     * Check the correct syntax of the key and its supporting
     * */
    public Option getOption(String arg)  throws InvalidCommandSyntaxException
    {
        // A second dash marks the long form, which may match only a long name; the short name is
        // checked for both forms.
        boolean longName = arg.charAt(1) == PREFIX;

        for (Option option : options)
        {
            if (longName && option.getLongName().equals(arg)
                    || option.getName().equals(arg))
                return option;
        }

        throw new InvalidCommandSyntaxException("Command [%s] is not supported! Use the --help or -h command  to get help on valid commands!", arg);
    }

    public Option getOptionByName(String arg)  throws InvalidCommandSyntaxException
    {
        for (Option option : options)
        {
            // Matches bare names for help requests, e.g. "crypto" or "cr", with the leading dashes
            // stripped.
            if (option.getLongName().replaceFirst("--", "").equals(arg)
                    || option.getName().replaceFirst("-", "").equals(arg))
                return option;
        }

        throw new InvalidCommandSyntaxException("Command [%s] is not supported! Use the --help or -h command  to get help on valid commands!", arg);
    }

    @Override
    public Iterator<Option> iterator()
    {
        return options.iterator();
    }
}
