/*
 * Maps a storage type name from the settings to its constant; getDescription matches the text
 * exactly and throws UnsupportedOperationException for anything else.
 */
package com.amazon.sct.nosqlextractor.processor.terminal.dmstransfer.storage;

public enum TemporaryStorageTypes {

    LOCAL_STORAGE("local-storage");

    private final String description;

    TemporaryStorageTypes(String description) {
        this.description = description;
    }

    public static TemporaryStorageTypes getDescription(String description) {
        for (TemporaryStorageTypes type: TemporaryStorageTypes.values()) {
            if (type.description.equals(description)) {
                return type;
            }
        }
        throw new UnsupportedOperationException("Storage type like: " + description + " is not supported!");
    }

    @Override
    public String toString() {
        // An empty description falls back to the constant's name, so toString never returns empty
        // text.
        if (!description.isEmpty()) {
            return description;
        } else {
            return name();
        }
    }
}
