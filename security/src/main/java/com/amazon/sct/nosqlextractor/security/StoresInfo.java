/*
 * Carries one certificate as made or listed by the certificate manager: the key store and trust
 * store paths, the alias, the expiry date and a validity flag, all set once in the constructor and
 * only read back.
 */
package com.amazon.sct.nosqlextractor.security;

import java.util.Date;

/**
 * Describes a certificate kept in a key store and trust store pair.
 */
public class StoresInfo {
    private final String keyStorePath;
    private final String trustStorePath;
    /**
     * Taken as given by the caller; nothing here compares it with notAfter.
     */
    private final boolean valid;
    private final String alias;
    private final Date notAfter;

    public StoresInfo(String keyStorePath, String trustStorePath, boolean valid, String alias, Date notAfter) {
        this.keyStorePath = keyStorePath;
        this.trustStorePath = trustStorePath;
        this.valid = valid;
        this.alias = alias;
        this.notAfter = notAfter;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public boolean isValid() {
        return valid;
    }

    public String getAlias() {
        return alias;
    }

    public Date getNotAfter() {
        return notAfter;
    }
}
