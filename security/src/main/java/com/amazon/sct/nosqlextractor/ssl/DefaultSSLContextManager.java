/*
 * Builds a TLSv1.2 SSLContext from optional JKS key store and trust store files, handed out
 * through one shared static instance. Each store is loaded only when its path is non-empty;
 * without a key store the context gets no key managers, and without a trust store the trust
 * manager factory is given null and so uses the platform's default trust store.
 */
package com.amazon.sct.nosqlextractor.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class DefaultSSLContextManager implements SSLContextManager {
    /**
     * The class holds no state, so one instance serves all callers.
     */
    private final static SSLContextManager INSTANCE = new DefaultSSLContextManager();

    public static SSLContextManager getInstance() {
        return INSTANCE;
    }

    @Override
    public SSLContext createSslContext(String trustStore, String trustStorePassword, String keyStore, String keyStorePassword) throws
            NoSuchAlgorithmException,
            CertificateException,
            KeyStoreException,
            IOException,
            UnrecoverableKeyException,
            KeyManagementException {

        KeyManager[] kms = null;
        SSLContext context = SSLContext.getInstance("TLSv1.2");

        KeyStore ksK = getKeyStore(keyStore, keyStorePassword);
        if (ksK != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
                    .getDefaultAlgorithm());
            // The key store password also unlocks the private key entries in it.
            kmf.init(ksK, keyStorePassword.toCharArray());
            kms = kmf.getKeyManagers();
        }
        KeyStore ksT = getKeyStore(trustStore, trustStorePassword);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ksT);
        TrustManager[] tms = tmf.getTrustManagers();

        /*
         * Initialize the SSLContext to work with our key managers.
         */
        context.init(kms, tms, new SecureRandom());
        return context;

    }

    private KeyStore getKeyStore(String store, String password) throws
            IOException,
            KeyStoreException,
            CertificateException,
            NoSuchAlgorithmException {
        KeyStore ks = null;
        // A null or empty path returns null without touching the password; a non-empty path with a
        // null password fails with NullPointerException.
        if (store != null && !store.isEmpty()) {
            FileInputStream fs = new FileInputStream(store);
            ks = KeyStore.getInstance("JKS");
            ks.load(fs, password.toCharArray());
            fs.close();
        }
        return ks;
    }
}
