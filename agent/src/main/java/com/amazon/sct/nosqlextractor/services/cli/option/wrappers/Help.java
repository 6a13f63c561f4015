/*
 * Implements -h/--help. With no values it prints the usage line and every registered option. With
 * values it looks up each one by its bare short or long name in the shared registry and prints
 * only those.
 */
package com.amazon.sct.nosqlextractor.services.cli.option.wrappers;

import com.amazon.sct.nosqlextractor.services.cli.option.Option;
import com.amazon.sct.nosqlextractor.services.cli.option.Options;

import java.util.ArrayList;
import java.util.List;

public class Help extends Option
{
    private Options options;

    public Help(Options options)
    {
        super("-h",
                "--help",
                "Print this help message",
                "--help [option_name]");

        this.options = options;
    }

    @Override
    public void action() throws Exception
    {
        if (getValues().isEmpty())
            printOptionsDescription(options);
        else
            printOptionsDescription(getRequest(getValues()));
    }

    /**
     * Resolves the requested option names into options.
     * */
    private List<Option> getRequest(List<String> values) throws Exception
    {
        List<Option> result = new ArrayList<>();

        // Names come without dashes, e.g. "--help mount" or "--help mnt". An unknown name throws
        // InvalidCommandSyntaxException, so nothing is printed.
        for (String value : values)
            result.add(options.getOptionByName(value));

        return result;
    }

    private void printOptionsDescription(Iterable<Option> optionIterator)
    {
        String separator = System.lineSeparator();

        StringBuilder builder = new StringBuilder()
        .append("Usage: ").append(getUsage()).append(separator)
        .append("where options include:").append(separator);

        // Each row right-aligns the short name in 10 columns and pads the long name to 20 and the
        // description to 60.
        for (Option option : optionIterator)
            builder.append(String.format("%10s   %-20s   %-60s%n", option.getName(), option.getLongName(), option.getDescription()));

        System.out.print(builder);
    }
}
