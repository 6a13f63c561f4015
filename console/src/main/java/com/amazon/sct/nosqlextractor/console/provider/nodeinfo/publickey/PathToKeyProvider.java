/*
 * Asks for the path to the node's private SSH key and repeats the prompt until the path names an
 * existing regular file whose permissions grant nothing to group or others. The accepted path is
 * stored as the key path in the container.
 */
package com.amazon.sct.nosqlextractor.console.provider.nodeinfo.publickey;

import com.amazon.sct.nosqlextractor.console.Console;
import com.amazon.sct.nosqlextractor.console.provider.nodeinfo.AbstractNodeInfoProvider;
import com.amazon.sct.nosqlextractor.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

public class PathToKeyProvider extends AbstractNodeInfoProvider {

    @Override
    public void readConsole(Console console) throws Exception {
        while (true) {
            printIntroduction();
            String line = readLine(console);
            if (isExitCommand(line)) {
                exit();
            }
            // The existence check runs first, so the permission check only ever sees an existing
            // regular file; a missing path or a directory gets the invalid-path message.
            if (isFileNotExist(line)) {
                printError(line);
                continue;
            }
            // A file with overly open permissions gets its own message and the loop asks again;
            // nothing is stored until both checks pass.
            if (isPermissionTooOpen(line)) {
                printPermissionError();
            } else {
                action(line);
                return;
            }
        }
    }


    /**
     * The overridden readConsole does its own file checks and does not call this method.
     */
    @Override
    protected boolean validate(final String input) {
        return true;
    }


    /**
     * True when nothing exists at the path, or when it is not a regular file, such as a directory.
     */
    protected boolean isFileNotExist(String input) {
        File keyFile = new File(input);
        return !keyFile.exists() || !keyFile.isFile();
    }

    private boolean isPermissionTooOpen(String input) {
        try {
            File keyFile = new File(input);
            Set<PosixFilePermission> posixFilePermissions = Files.getPosixFilePermissions(keyFile.toPath());
            for (var posixFilePermission : posixFilePermissions) {
                // Any GROUP_* or OTHERS_* permission counts as too open, so only owner bits may be
                // set. For example, 600, 400 and 700 pass, but 640 fails because it includes
                // GROUP_READ.
                if (posixFilePermission.toString().contains("GROUP") || posixFilePermission.toString().contains("OTHERS")) {
                    return true;
                }
            }
        } catch (IOException e) {
            Logger.CONFIGURATOR.writeError(e);
            return true;
        }
        return false;
    }

    @Override
    protected void printIntroduction() {
        print("Enter the path to the private SSH key for Cassandra node <%s>: ", getContainer().getIp());
    }

    @Override
    protected void printError(final String line) {
        println("Warning! Path to private SSH key is not valid");
    }

    private void printPermissionError() {
        println("Permissions to the private SSH key are too open. Change it to 600 or less and try again");
    }

    @Override
    protected boolean isDefault(String in) {
        return false;
    }

    @Override
    public void action(final String input) {
        getContainer().setPublicKeyPath(input);
    }
}
