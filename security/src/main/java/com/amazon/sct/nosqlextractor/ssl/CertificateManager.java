/*
 * Contract for issuing a self-signed certificate into key and trust stores, listing trust store
 * entries as StoresInfo, and checking that a key store opens with a password.
 */
package com.amazon.sct.nosqlextractor.ssl;

import com.amazon.sct.nosqlextractor.security.StoresInfo;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.List;

public interface CertificateManager {

    /**
     * Takes the target folder, then the key store file name and password, then the trust store
     * file name and password.
     */
    StoresInfo generateNewCertificate(String pathToStorage, String keyStoreFileName, String keyStorePass, String trustStoreFileName, String trustStorePass) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, InvalidKeyException, NoSuchProviderException, SignatureException;

    List<StoresInfo> getCertificatesInfo(String trustStoreFileName, String trustStorePassword) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException;

    boolean checkPassword(String pathToKeyStoreFile, String password) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException;
}
