/*
 * Classifies a data file by its directory names into backups, snapshots or main storage.
 */
package com.amazon.sct.nosqlextractor.structures;

import java.io.File;

public enum FileStorageType {
    BACKUPS("backups"), SNAPSHOT("snapshots"), MAIN("main");

    private final String represent;

    FileStorageType(String represent) {
        this.represent = represent;
    }

    /**
     * A parent named "backups" gives BACKUPS; a grandparent named "snapshots", as in
     * snapshots/x/file, gives SNAPSHOT; anything else gives MAIN. The parent and grandparent must
     * exist.
     */
    public static FileStorageType getType(File dataFile) {
        File parentDirectory = dataFile.getParentFile();
        if (parentDirectory.getName().equals(BACKUPS.represent)) {
            return BACKUPS;
        } else if (parentDirectory.getParentFile().getName().equals(SNAPSHOT.represent)) {
            return SNAPSHOT;
        }
        return MAIN;
    }

    public String getRepresent() {
        return represent;
    }

    public boolean isBackups() {
        return this == BACKUPS;
    }
}
