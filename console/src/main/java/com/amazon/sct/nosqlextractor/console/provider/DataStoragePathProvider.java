/*
 * Asks for the local output folder, using the project storage directory when the line is empty. It
 * creates the folder and any missing parents when absent, then stores the accepted path as the
 * data root in the shared settings.
 */
package com.amazon.sct.nosqlextractor.console.provider;

import com.amazon.sct.nosqlextractor.environment.ServiceEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DataStoragePathProvider extends AbstractSettingsProvider {


    @Override
    protected boolean validate(String input) {
        Path path = null;
        try {
            path = Paths.get(input);
        } catch (InvalidPathException e) {
            println("Warning! " + e.getReason() + " at index: " + e.getIndex() + " input: " + e.getInput());
            return false;
        }

        // Validation has a side effect: a missing directory is created here, before action runs. A
        // path that already exists passes without any check that it is a directory.
        if (Files.notExists(path)) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                // Passes the exception message, not the entered path, to printError. The
                // readConsole loop then prints a second warning that contains the entered line.
                printError(e.getMessage());
                return false;
            }
        }
        return true;
    }

    @Override
    protected void printIntroduction() {
        print("Enter the path to the output local folder [%s]: ", ServiceEnvironment.getRootProjectStorageDir());
    }

    @Override
    protected void printError(String line) {
        if (line.isEmpty()) {
            println("Warning! Empty path to output local folder is not allow.");
        } else {
            println("Warning! Folder [%s] doesn't exist and can't be created.", line);
        }
    }

    @Override
    public void action(String input) {
        getSettings().setData_root(new File(input));
    }

    @Override
    protected String getDefault() {
        return ServiceEnvironment.getRootProjectStorageDir();
    }
}
