/*
 * Runs "expect -version" locally and reports expect as installed when the output contains "expect
 * version".
 */
package com.amazon.sct.nosqlextractor.console.provider.sshfs;

import com.amazon.sct.nosqlextractor.LocalUtil;

public final class VerifExpect {
    private static final String EXPECT = "expect";
    private static final String FIND_PROGRAM = EXPECT + " -version";

    private VerifExpect() {
    }

    public static boolean isInstalled() throws InterruptedException {
        String res = LocalUtil.executeCommand(FIND_PROGRAM);
        // An unexpected output format or a missing program both give false.
        return res.contains(EXPECT + " version");
    }
}
