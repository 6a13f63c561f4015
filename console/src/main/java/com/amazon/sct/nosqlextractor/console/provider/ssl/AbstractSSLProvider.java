/*
 * Base for SSL console prompts, holding the container each prompt writes its answer to and later
 * prompts read from.
 */
package com.amazon.sct.nosqlextractor.console.provider.ssl;

import com.amazon.sct.nosqlextractor.console.provider.AbstractSettingsProvider;
import com.amazon.sct.nosqlextractor.console.provider.SSLProvider;

public abstract class AbstractSSLProvider extends AbstractSettingsProvider {

  private SSLProvider.Container container;

  /**
   *  Get SSL container
   */
  protected SSLProvider.Container getContainer() {
    return container;
  }

  /**
   *  Set SSL Container
   */
  public AbstractSSLProvider to(SSLProvider.Container container) {
    this.container = container;
    return this;
  }
}
