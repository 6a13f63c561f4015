/*
 * Serialized snapshots of task state. Each wrap overload picks the subclass for its argument type,
 * and each static reader hands a file to that subclass's assemble to rebuild the object. A
 * caretaker writes what serialize returns to getPath under its storage folder.
 */
package com.amazon.sct.nosqlextractor.core.memento;

import com.amazon.sct.nosqlextractor.core.TaskState;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.statistics.StatisticEngine;
import com.amazon.sct.nosqlextractor.structures.MementoDataCortege;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * This is the Memento pattern base class.
 * Describes the key methods and properties for work with the disk recorder.
 */
abstract class Memento {

    static final String SLASH = "/";


    static Memento wrap(TableMetadata mapping) {
        return new MetadataMemento(mapping);
    }

    static Memento wrap(MementoDataCortege data) {
        return new DataMemento(data);
    }

    static Memento wrap(TaskState state) {
        return new TaskStatusMemento(state);
    }

    static Memento wrap(StatisticEngine engine) {
        return new StatisticEngineMemento(engine);
    }

    /**
     * Resolved against the caretaker's storage folder; for a rewrite to replace a file, mementos
     * of one kind must return the same path.
     */
    abstract String getPath();

    /**
     * Written with ObjectOutputStream, so the object and everything it references must be
     * serializable.
     */
    abstract Serializable serialize();

    static TaskState getTaskState(File state, Logger logger) {
        return TaskStatusMemento.assemble(state, logger);
    }

    static StatisticEngine getStatisticEngine(File statistic, Logger logger) {
        return StatisticEngineMemento.assemble(statistic, logger);
    }

    static MementoDataCortege unwrap(File data, Logger logger) {
        return DataMemento.assemble(data, logger);
    }

    static TableMetadata deserialize(File metadata, Logger logger) {
        return MetadataMemento.assemble(metadata, logger);
    }

    /**
     * Reads the object a caretaker wrote to the file; null when it can't be read.
     */
    static Object read(File file, Logger logger) {
        // Covers a missing file, a damaged stream and a class absent from the classpath; any other
        // runtime exception still propagates.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            logger.MEMENTO.writeCriticalError(e);
            return null;
        }
    }
}
