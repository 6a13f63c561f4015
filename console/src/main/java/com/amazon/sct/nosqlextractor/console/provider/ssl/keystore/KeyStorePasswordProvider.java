package com.amazon.sct.nosqlextractor.console.provider.ssl.keystore;

import com.amazon.sct.nosqlextractor.console.Console;
import com.amazon.sct.nosqlextractor.console.provider.ssl.AbstractSSLProvider;

import java.util.Arrays;
import java.util.List;

/**
 * Runs the password step and the re-enter step as a pair, repeating both until the two entries
 * match and open the store.
 */
public class KeyStorePasswordProvider extends AbstractSSLProvider {

  private final List<AbstractSSLProvider> steps;

  /**
   * Key Store password provider.
   */
  public KeyStorePasswordProvider() {
    // Order matters: the re-enter step compares against the password the first step stored.
    steps = Arrays.asList(new KeyStorePassword(), new ReEnterKeyStorePassword());
  }

  @Override
  public void readConsole(final Console console) throws Exception {
    do {
      for (AbstractSSLProvider step : steps) {
        step.to(getContainer()).readConsole(console);
      }
    } while (!getContainer().isRepeatPasswordStep());
  }

  /**
   * This provider only drives its steps, so the single-input hooks are never expected to be
   * called.
   */
  @Override
  protected boolean validate(final String input) {
    throw new UnsupportedOperationException("Automated!");
  }

  @Override
  protected void printIntroduction() {
    throw new UnsupportedOperationException("Automated!");
  }

  @Override
  protected void printError(final String line) {
    throw new UnsupportedOperationException("Automated!");
  }

  @Override
  public void action(final String input) throws Exception {
    throw new UnsupportedOperationException("Automated!");
  }
}
