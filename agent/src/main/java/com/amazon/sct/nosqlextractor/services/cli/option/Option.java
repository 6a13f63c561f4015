package com.amazon.sct.nosqlextractor.services.cli.option;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The abstract class is used to describe the general contract of any option
*/
public abstract class Option
{
    private final String name;
    private final String longName;

    private final String description;
    private final String usage;

    private List<String> values = new ArrayList<>();

    /**
     * We don`t have any checks with incoming parameters because it`s internal
     * additions of options. We just need to be sed about their correct values
     *
     * We lead all names of options to a unified way
     * */

    protected Option(String name, String longName, String description, String usage)
    {
        // A short name gets one leading dash unless it has one, so "c" and "-c" both become "-c".
        this.name = name.startsWith("-") ? name : "-" + name;
        this.longName = longName.startsWith("--") ? longName : "--" + longName;

        this.description = description;
        this.usage = usage;
    }

    public String getName()
    {
        return name;
    }

    public String getLongName()
    {
        return longName;
    }

    public String getDescription()
    {
        return description;
    }

    public String getUsage()
    {
        return usage;
    }

    public void action() throws Exception
    {}

    /**
     * Values accumulate across calls and are never cleared, so every value after the key is kept
     * in order.
     */
    public void setValue(String value)
    {
        values.add(value);
    }

    public List<String> getValues()
    {
        return values;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass())
            return false;

        Option option = (Option) obj;
        // Two options are equal if either name matches, yet hashCode mixes both names, so a
        // partial match can still slip into a HashSet.
        return Objects.equals(name, option.name) || Objects.equals(longName, option.longName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, longName);
    }

}
