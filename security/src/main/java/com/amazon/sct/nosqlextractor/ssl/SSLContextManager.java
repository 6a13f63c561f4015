/*
 * Contract for building an SSLContext from trust store and key store paths with their passwords;
 * DefaultSSLContextManager treats a null or empty path as no store.
 */
package com.amazon.sct.nosqlextractor.ssl;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

public interface SSLContextManager {

    SSLContext createSslContext(String trustStore, String trustStorePassword, String keyStore, String keyStorePassword
    ) throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException;
}
