package com.amazon.sct.nosqlextractor.console;

public final class TerminalUtils {

    private TerminalUtils() {
    }

    /**
     * A progress bar of the given width, for example "[#####     ]  50%" for 0.5 and width 10.
     */
    public static String progress(double fraction, int width) {
        // Out-of-range fractions are clamped, so 1.7 shows a full bar and 100%. The width must not
        // be negative.
        double done = Math.max(0d, Math.min(1d, fraction));
        int filled = (int) Math.round(done * width);
        return "[" + "#".repeat(filled) + " ".repeat(width - filled) + "] " + String.format("%3d%%", Math.round(done * 100));
    }
}
