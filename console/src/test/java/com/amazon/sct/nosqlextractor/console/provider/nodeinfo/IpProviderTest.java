/*
 * Checks that IpProvider accepts a fresh IPv4 address, refuses it once action has stored it, and
 * refuses both an out-of-range octet and empty input.
 */
package com.amazon.sct.nosqlextractor.console.provider.nodeinfo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.sct.nosqlextractor.console.provider.NodesInfoProvider;

import org.junit.jupiter.api.Test;

class IpProviderTest {

    @Test
    void acceptsNewIPv4AddressesOnly() throws Exception {
        NodesInfoProvider.Container container = new NodesInfoProvider.Container();
        IpProvider provider = (IpProvider) new IpProvider().to(container);
        assertTrue(provider.validate("10.0.0.5"));
        // action records the address in the shared container, which is what makes the second
        // validate fail.
        provider.action("10.0.0.5");
        assertFalse(provider.validate("10.0.0.5"));
        assertFalse(provider.validate("10.0.0.256"));
        assertFalse(provider.validate(""));
    }
}
