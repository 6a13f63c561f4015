package com.amazon.sct.nosqlextractor.structures;

/**
 * Version of a database release, for example "3.11.4".
 */
public class DatabaseVersion {
    private final String version;
    private final String[] parts;

    public DatabaseVersion(String version) {
        this.version = version.trim();
        // The dot is escaped because split takes a regular expression; "3.11.4" gives 3, 11 and 4.
        this.parts = this.version.split("\\.");
    }

    /**
     * A version is general for another one when its parts are a prefix of the other's parts,
     * for example "3.11" is general for "3.11.4" and "3" for "3.0.15".
     */
    public boolean isGeneralFor(DatabaseVersion other) {
        if (parts.length > other.parts.length) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            // Parts are compared as text, so "3.01" is not general for "3.1.5".
            if (!parts[i].equals(other.parts[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return version;
    }
}
