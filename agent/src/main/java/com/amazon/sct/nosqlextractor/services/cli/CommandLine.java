package com.amazon.sct.nosqlextractor.services.cli;

import com.amazon.sct.nosqlextractor.services.cli.option.Option;

import java.util.Iterator;
import java.util.Set;

/**
 * Class exists only for the purpose of more
 * understandable use in {@link CommandLineProcessor}
 * */
public class CommandLine implements Iterable<Option>
{
    private Set<Option> options;

    CommandLine(Set<Option> optionsForProcess)
    {
        options = optionsForProcess;
    }

    @Override
    public Iterator<Option> iterator()
    {
        // Iteration order follows the backing HashSet, so options do not run in the order they
        // were typed.
        return options.iterator();
    }
}
