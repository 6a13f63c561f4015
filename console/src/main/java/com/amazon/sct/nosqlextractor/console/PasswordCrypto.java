/*
 * Interactively reads one secret and prints it encrypted by CryptographicManager under the key
 * passed to run; the single shared instance keeps no state between runs.
 */
package com.amazon.sct.nosqlextractor.console;

import com.amazon.sct.nosqlextractor.security.CryptographicManager;

public final class PasswordCrypto {

    private static final PasswordCrypto INSTANCE = new PasswordCrypto();

    private PasswordCrypto() {
    }

    public static PasswordCrypto getInstance() {
        return INSTANCE;
    }

    public void run(String key) throws Exception {
        System.out.println("\033[36m" + "===== Cryptographer started ====" + "\033[0m");
        System.out.print("Enter the string to encrypt: ");
        // readPass is used so the system console does not echo the secret.
        String pass = ConsoleProvider.getConsole().readPass();
        String encrypt = new CryptographicManager().encryptDataToString(key, pass);
        System.out.println("Encrypted string: " + encrypt);
        System.out.print("\033[36m" + "===== Cryptographer ended ====" + "\033[0m");
    }

}
