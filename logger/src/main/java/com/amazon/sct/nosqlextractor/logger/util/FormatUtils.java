package com.amazon.sct.nosqlextractor.logger.util;

import java.util.Locale;

public final class FormatUtils {
    private FormatUtils() {}

    /**
     * Get size string from a size in bytes.
     *
     * @param byteSize size in bytes
     * @return string as <size> <unit>, e.g. 2.4 kB, 1.1 GB
     */
    public static String memoryAsString(long byteSize) {
        // Negative sizes also take this branch.
        if (byteSize < UNIT) {
            return byteSize + " B";
        } else {
            // Base-1024 logarithm picks the unit, e.g. 2500 gives exp 1 and "2.4 kB"; the largest
            // long stays below 1024^7, so exp never passes "E".
            int exp = (int) (Math.log(byteSize) / Math.log(UNIT));
            return String.format("%.1f %sB", byteSize / Math.pow(UNIT, exp), "kMGTPE".charAt(exp - 1));
        }
    }

    public static String byteToMb(long size) {
        double sizeMb = size / 1024.0 / 1024.0;
        String result;
        // Whole megabytes print without decimals.
        if ((long) sizeMb == sizeMb) {
            result = String.format("%d", (long) sizeMb);
        } else {
            result = String.format(Locale.getDefault(), "%.4f", sizeMb);
        }
        return result;
    }

    private static final int UNIT = 1024;
}
