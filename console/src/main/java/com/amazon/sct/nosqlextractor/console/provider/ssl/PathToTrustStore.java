/*
 * Prompts for the trust store path and saves it in the shared container once it names an existing
 * regular file; blank input and directories fail.
 */
package com.amazon.sct.nosqlextractor.console.provider.ssl;

import java.io.File;

public class PathToTrustStore extends AbstractSSLProvider {

  @Override
  protected boolean validate(final String input) {
    // Trim only detects blank input; the existence check uses the untrimmed text.
    if (!input.trim().isEmpty()) {
      final File folder = new File(input);
      return folder.exists() && folder.isFile();
    }
    return false;
  }

  @Override
  protected void printIntroduction() {
    print("Path to trust store: ");
  }

  @Override
  protected void printError(final String line) {
    println("Warning! Path to trust store is not valid");
  }

  @Override
  protected boolean isDefault(String in) {
    return false;
  }

  @Override
  public void action(final String input) {
    getContainer().setPathToTrustKeyStore(input);
  }
}
