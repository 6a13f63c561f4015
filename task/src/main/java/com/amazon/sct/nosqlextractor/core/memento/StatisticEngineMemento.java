/*
 * Saves the task statistics under one fixed path, so each save replaces the last one. Saving first
 * turns the engine into a byte array taken while it may still be changing. Restoring reads that
 * array back and deserializes it, giving null on any failure.
 */
package com.amazon.sct.nosqlextractor.core.memento;

import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.statistics.StatisticEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ConcurrentModificationException;

/**
 * The statistics of the task, rewritten on every save.
 */
final class StatisticEngineMemento extends Memento {
    static final String PATH = "statistic";
    private final StatisticEngine engine;

    StatisticEngineMemento(StatisticEngine engine) {
        this.engine = engine;
    }

    @Override
    String getPath() {
        return PATH;
    }

    /**
     * The statistics change while the task runs, so a copy is taken first, again when they changed
     * during the copy.
     */
    @Override
    Serializable serialize() {
        // Retries with no limit for as long as a write keeps meeting a concurrent change.
        while (true) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(engine);
            } catch (ConcurrentModificationException e) {
                // A partial copy is thrown away and a new buffer is used on the next pass.
                continue;
            } catch (IOException e) {
                // serialize declares no checked exceptions, so real I/O failures go out unchecked.
                throw new UncheckedIOException(e);
            }
            // Taken only after the stream is closed, so every buffered byte has reached the array.
            return bytes.toByteArray();
        }
    }

    static StatisticEngine assemble(File file, Logger logger) {
        byte[] bytes = (byte[]) read(file, logger);
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (StatisticEngine) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A broken or out-of-date statistics file is logged and reads as null, which Restorer
            // keeps as no statistics.
            logger.MEMENTO.writeCriticalError(e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "StatisticEngineMemento{}";
    }
}
