/*
 * Reads one re-entry of the trust store password and sets the shared repeat flag to true only when
 * it equals the saved trust store password and that saved password loads the trust store file at
 * the saved path; the calling provider asks for both passwords again while the flag stays false.
 */
package com.amazon.sct.nosqlextractor.console.provider.ssl.truststore;

import com.amazon.sct.nosqlextractor.console.Console;
import com.amazon.sct.nosqlextractor.console.provider.ssl.AbstractSSLProvider;

import java.io.FileInputStream;
import java.security.KeyStore;

public class ReEnterTrustStorePassword extends AbstractSSLProvider {
  @Override
  public void readConsole(final Console console) throws Exception {
    printIntroduction();
    final String line = console.readPass();
    if (validate(line)) {
      action(line);
    } else {
      printError(line);
    }
  }

  @Override
  protected boolean validate(final String input) {
    // The result must be stored before returning, because the provider loop reads it, not this
    // return value: the pair is asked again unless the entries match and open the store.
    final boolean equals = isPasswordsEquals(input);
    // The store is loaded with the saved password rather than this entry, so a mismatch can still
    // return true: saved abc, entered abd, abc opens the store yields equals false, correct true,
    // flag false, no " Try again.", and both prompts run again.
    final boolean correct = isPasswordCorrect();
    getContainer().setRepeatPasswordStep(equals && correct);
    return correct;
  }

  private boolean isPasswordsEquals(final String input) {
    if (getContainer().getTrustStorePassword().equals(input)) {
      return true;
    }
    print("The passwords entered don't match.");
    return false;
  }

  private boolean isPasswordCorrect() {
    try {
      try (FileInputStream fis = new FileInputStream(getContainer().getPathToTrustKeyStore())) {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(fis, getContainer().getTrustStorePassword().toCharArray());
      }
      return true;
    } catch (Exception e) {
      print("Incorrect trust store password.");
    }
    return false;
  }

  @Override
  protected boolean isDefault(String in) {
    return false;
  }

  @Override
  protected void printIntroduction() {
    print("Re-enter the trust store password: ");
  }

  @Override
  protected void printError(final String line) {
    println(" Try again.");
  }

  @Override
  public void action(final String input) {
    // nothing
  }
}
