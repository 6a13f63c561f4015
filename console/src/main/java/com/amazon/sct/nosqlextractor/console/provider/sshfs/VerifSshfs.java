/*
 * Runs "sshfs --version" filtered by grep for "SSHFS" and reports sshfs as installed when the
 * output contains "SSHFS version".
 */
package com.amazon.sct.nosqlextractor.console.provider.sshfs;

import com.amazon.sct.nosqlextractor.LocalUtil;

public final class VerifSshfs {
    private static final String SSHFS = "SSHFS";
    private static final String FIND_PROGRAM = "sshfs --version | grep " + SSHFS;

    private VerifSshfs() {
    }

    public static boolean isInstalled() throws InterruptedException {
        String res = LocalUtil.executeCommand(FIND_PROGRAM);
        // The match is case-sensitive, so only the upper-case "SSHFS version" counts.
        return res.contains(SSHFS + " version");
    }
}
