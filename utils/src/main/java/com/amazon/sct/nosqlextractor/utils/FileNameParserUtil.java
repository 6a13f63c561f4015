/*
 * Splits a data file name on hyphens and reads its parts from the end: type, an optional "big"
 * prefix, a numeric index, then version. Instances are built only through getInstance and are
 * read-only except for prefix.
 */
package com.amazon.sct.nosqlextractor.utils;

/**
 * Extracts elements of the name of cassandra data file
 */
public final class FileNameParserUtil
{

    private static final String SEPARATOR = "-";

    public static FileNameParserUtil getInstance(String name)
    {
        return new FileNameParserUtil(name);
    }

    private final String type;

    private String prefix;

    private final Integer index;

    private final String version;

    private FileNameParserUtil(String name)
    {
        // For "ma-5-big-Data.db" the parts give type "Data.db", prefix "big", index 5 and version
        // "ma". Without "big", prefix stays null. Too few parts throws
        // ArrayIndexOutOfBoundsException, and a non-numeric index throws NumberFormatException.
        String[] parts = name.split(SEPARATOR);
        int cursor = parts.length - 1;
        type = parts[cursor--];
        String segment = parts[cursor--];
        if (segment.equals("big"))
        {
            prefix = segment;
            segment = parts[cursor--];
        }
        index = Integer.valueOf(segment);
        version = parts[cursor];
    }

    public String getType()
    {
        return type;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public Integer getIndex()
    {
        return index;
    }

    public String getVersion()
    {
        return version;
    }
}
