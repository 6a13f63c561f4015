/*
 * Checks that a value encrypted under one key name decrypts back through a second, separately
 * built manager, and that decrypting it under another key name gives null.
 */
package com.amazon.sct.nosqlextractor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CryptographicManagerTest {

    @Test
    void passwordDecryptsWithItsKeyNameOnly() throws Exception {
        String encrypted = new CryptographicManager().encryptDataToString("node.password", "secret");
        // The output must differ from the plain value, so encryption is not a pass-through.
        assertNotEquals("secret", encrypted);
        // A second manager reads the same seed file.
        CryptographicManager manager = new CryptographicManager();
        assertEquals("secret", manager.decryptDataToString("node.password", encrypted));
        assertNull(manager.decryptDataToString("key.passphrase", encrypted));
    }
}
