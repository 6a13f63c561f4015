/*
 * Holds one task state under a single fixed path, so each save lands on the same file. Restorer
 * checks that path, and assemble casts the stored object back to TaskState.
 */
package com.amazon.sct.nosqlextractor.core.memento;

import com.amazon.sct.nosqlextractor.core.TaskState;
import com.amazon.sct.nosqlextractor.logger.Logger;

import java.io.File;
import java.io.Serializable;

/**
 * The last state of the task, rewritten on every change.
 */
final class TaskStatusMemento extends Memento {
    static final String PATH = "state";
    private final TaskState state;

    TaskStatusMemento(TaskState state) {
        this.state = state;
    }

    @Override
    String getPath() {
        return PATH;
    }

    @Override
    Serializable serialize() {
        return state;
    }

    static TaskState assemble(File file, Logger logger) {
        return (TaskState) read(file, logger);
    }

    @Override
    public String toString() {
        return "TaskStatusMemento{" + state + '}';
    }
}
