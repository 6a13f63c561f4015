/*
 * Prompts for the trust store password, repeating until the entry is not blank, then saves it in
 * the shared container where the re-enter step reads it.
 */
package com.amazon.sct.nosqlextractor.console.provider.ssl.truststore;

import com.amazon.sct.nosqlextractor.console.Console;
import com.amazon.sct.nosqlextractor.console.provider.ssl.AbstractSSLProvider;

public class TrustStorePassword extends AbstractSSLProvider {

  @Override
  public void readConsole(final Console console) throws Exception {
    // This step loops on its own, unlike the re-enter step, so only a non-blank entry is saved.
    while (true) {
      printIntroduction();
      final String line = console.readPass();
      if (validate(line)) {
        action(line);
        break;
      } else {
        printError(line);
      }
    }
  }

  @Override
  protected boolean validate(final String input) {
    // Whitespace-only input counts as blank, though accepted input is stored untrimmed.
    return !input.trim().isEmpty();
  }

  @Override
  protected boolean isDefault(String in) {
    return false;
  }

  @Override
  protected void printIntroduction() {
    print("Trust store password: ");
  }

  @Override
  protected void printError(final String line) {
    println("Warning! Empty password is not allow.");
  }

  @Override
  public void action(final String input) {
    getContainer().setTrustStorePassword(input);
  }
}
