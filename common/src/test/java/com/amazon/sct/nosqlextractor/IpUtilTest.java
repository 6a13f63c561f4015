/*
 * Checks isLocalHost against a bound address, an unbound one and null.
 */
package com.amazon.sct.nosqlextractor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IpUtilTest {

    @Test
    void onlyAddressesBoundHereAreLocal() {
        assertTrue(IpUtil.isLocalHost("127.0.0.1"));
        assertFalse(IpUtil.isLocalHost("127.0.0.2"));
        // The cast picks the String overload; a bare null matches the NodeInfo one too.
        assertFalse(IpUtil.isLocalHost((String) null));
    }
}
