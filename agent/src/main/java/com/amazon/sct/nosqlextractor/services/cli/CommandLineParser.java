package com.amazon.sct.nosqlextractor.services.cli;

import com.amazon.sct.nosqlextractor.exception.InvalidCommandSyntaxException;
import com.amazon.sct.nosqlextractor.services.cli.option.Option;
import com.amazon.sct.nosqlextractor.services.cli.option.Options;

import java.util.HashSet;
import java.util.Set;

/**
 * Parses the command line arguments into a set of options.
 * */
class CommandLineParser
{
    /**
     * @param options all available options
     * @param arguments user enter options
     * @return the set of entered options
     * */
    CommandLine parse(Options options, String[] arguments) throws Exception
    {
        Option option = null;
        Set<Option> result = new HashSet<>();

        // A value attaches to the most recent option before it, so "-h -c" gives Help no value
        // while "-h c" gives it "c".
        for (String arg : arguments)
        {
            if (Options.isOption(arg))
            {
                option = options.getOption(arg);
                // The set holds each option once, so repeating a key adds values to the same
                // instance instead of running it twice.
                result.add(option);
            }
            else
                assignment(option, arg);
        }

        return new CommandLine(result);
    }

    private void assignment(Option option, String arg)  throws InvalidCommandSyntaxException
    {
        // A value before any key has no owner and is rejected as bad syntax.
        if (option == null)
            throw new InvalidCommandSyntaxException("The key is not definite! Use the --help or -h command  to get help on valid commands!");

        option.setValue(arg);
    }
}
