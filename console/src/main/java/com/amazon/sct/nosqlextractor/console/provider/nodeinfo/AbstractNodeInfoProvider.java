/*
 * Base for the per-node prompts, holding the shared node Container that every subclass reads the
 * node IP from and writes its answer into. The setter returns this so a caller can chain
 * to(container).readConsole(console).
 */
package com.amazon.sct.nosqlextractor.console.provider.nodeinfo;

import com.amazon.sct.nosqlextractor.console.provider.AbstractSettingsProvider;
import com.amazon.sct.nosqlextractor.console.provider.NodesInfoProvider;

public abstract class AbstractNodeInfoProvider extends AbstractSettingsProvider {

    private NodesInfoProvider.Container container;

    protected NodesInfoProvider.Container getContainer() {
        return container;
    }

    /**
     * Set container for writing parameters
     *
     * @param container for data
     * @return current AbstractNodeInfoProvider instance
     */
    public AbstractNodeInfoProvider to(NodesInfoProvider.Container container) {
        this.container = container;
        return this;
    }

}
