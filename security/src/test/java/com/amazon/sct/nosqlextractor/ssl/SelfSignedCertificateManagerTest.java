/*
 * Takes one self-signed certificate through a temporary folder: it makes a key store and trust
 * store pair, lists the trust store, checks key store passwords and builds an SSL context from
 * both stores. After a second generation in the same folder, the first alias must still load from
 * the trust store with the first password and hold a 2048-bit RSA key.
 */
package com.amazon.sct.nosqlextractor.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.sct.nosqlextractor.security.StoresInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelfSignedCertificateManagerTest {

    /**
     * JUnit gives each test a fresh folder and removes it afterwards, so stores from earlier runs
     * never get in the way.
     */
    @TempDir
    Path folder;

    @Test
    void storePairIsMadeListedCheckedAndBuildsContext() throws Exception {
        CertificateManager manager = new SelfSignedCertificateManager();
        StoresInfo made = manager.generateNewCertificate(folder.toString(), "key.jks", "keyPass1", "trust.jks", "trustPass1");
        assertTrue(made.isValid());

        List<StoresInfo> listed = manager.getCertificatesInfo(made.getTrustStorePath(), "trustPass1");
        // A newly made trust store holds exactly the one new certificate.
        assertEquals(1, listed.size());
        assertEquals(made.getAlias(), listed.get(0).getAlias());

        assertTrue(manager.checkPassword(made.getKeyStorePath(), "keyPass1"));
        // A wrong password is reported by throwing IOException rather than by returning false.
        assertThrows(IOException.class, () -> manager.checkPassword(made.getKeyStorePath(), "wrong"));

        assertNotNull(DefaultSSLContextManager.getInstance()
                .createSslContext(made.getTrustStorePath(), "trustPass1", made.getKeyStorePath(), "keyPass1")
                .getSocketFactory());

        // A new certificate in a folder that holds the stores already goes into them, with a 2048-bit key.
        manager.generateNewCertificate(folder.toString(), "key.jks", "keyPass1", "trust.jks", "trustPass1");
        KeyStore trust = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(Path.of(made.getTrustStorePath()))) {
            trust.load(in, "trustPass1".toCharArray());
        }
        assertEquals(2048, ((RSAPublicKey) trust.getCertificate(made.getAlias()).getPublicKey()).getModulus().bitLength());
    }
}
