/*
 * Issues a self-signed RSA certificate into JKS key and trust stores on disk, reads trust store
 * entries back as StoresInfo, and checks that a key store opens with a given password.
 * generateNewCertificate creates the key pair through CertAndKeyGen, opens or first creates each
 * store file through generateKeyStore, puts the private key with its one-certificate chain into
 * the key store and the certificate alone into the trust store under one fixed alias, and writes
 * both files back. Validity is reported as whether the certificate is within its dates at the
 * moment of the call.
 */
package com.amazon.sct.nosqlextractor.ssl;

import com.amazon.sct.nosqlextractor.security.CertAndKeyGen;
import com.amazon.sct.nosqlextractor.security.StoresInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class SelfSignedCertificateManager implements CertificateManager {
    private static final String KEY_STORE_TYPE = "JKS";
    /**
     * Both stores use this alias, so a new certificate replaces the entry an earlier call stored
     * under it.
     */
    private static final String ALIAS = "aws_dms";

    @Override
    public StoresInfo generateNewCertificate(String pathToFolder, String keyStoreFileName, String keyStorePass, String trustStoreFileName, String trustStorePass) throws
            CertificateException,
            NoSuchAlgorithmException,
            KeyStoreException,
            IOException,
            InvalidKeyException,
            NoSuchProviderException,
            SignatureException {

        X509Certificate[] chain = new X509Certificate[1];
        CertAndKeyGen certGen = new CertAndKeyGen("RSA", "SHA256WithRSA", null);
        certGen.generate(2048);
        // 31536000 seconds is 365 × 86400, giving 365 days of validity.
        X509Certificate x509Certificate = certGen.getSelfCertificate(new X500Principal("CN=vendor.example, O=Example Corp, OU=AWS DMS, L=Anytown, ST=WA, C=USA"), 31536000L);
        chain[0] = x509Certificate;

        File keyStoreFile = getFile(pathToFolder, keyStoreFileName);
        KeyStore keyStore = generateKeyStore(keyStoreFile, keyStorePass);
        // The private key entry is protected with the key store's own password.
        keyStore.setKeyEntry(ALIAS, certGen.getPrivateKey(), keyStorePass.toCharArray(), chain);
        keyStore.store(new FileOutputStream(keyStoreFile), keyStorePass.toCharArray());

        File trustStoreFile = getFile(pathToFolder, trustStoreFileName);
        KeyStore trustStore = generateKeyStore(trustStoreFile, trustStorePass);
        trustStore.setCertificateEntry(ALIAS, x509Certificate);
        trustStore.store(new FileOutputStream(trustStoreFile), trustStorePass.toCharArray());

        // Arguments are the key store path, trust store path, validity flag, alias and expiry
        // date.
        return new StoresInfo(keyStoreFile.getPath(),
                trustStoreFile.getPath(),
                checkValid(x509Certificate),
                ALIAS,
                x509Certificate.getNotAfter());

    }

    @Override
    public List<StoresInfo> getCertificatesInfo(String trustStoreFileName, String trustStorePassword) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        List<StoresInfo> storeInfoList = new ArrayList<>();
        KeyStore trustStore = getKeyStore(new File(trustStoreFileName), trustStorePassword);
        // A missing file or null password makes getKeyStore return null, which yields an empty
        // list rather than an error.
        if (trustStore == null) return storeInfoList;
        Enumeration<String> theAliases = trustStore.aliases();
        while (theAliases.hasMoreElements()) {
            String alias = theAliases.nextElement();
            X509Certificate certificate = (X509Certificate) trustStore.getCertificate(alias);
            // No key store path is known when only the trust store is read, so null is passed.
            StoresInfo info = new StoresInfo(null,
                    trustStoreFileName,
                    checkValid(certificate),
                    alias,
                    certificate.getNotAfter());
            storeInfoList.add(info);
        }
        return storeInfoList;
    }

    private boolean checkValid(X509Certificate x509Certificate) throws CertificateNotYetValidException, CertificateExpiredException {
        try {
            // Checked against the current time; both expired and not-yet-valid map to false
            // instead of propagating.
            x509Certificate.checkValidity();
            return true;
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return false;
        }
    }

    @Override
    public boolean checkPassword(String pathToKeyStoreFile, String password) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        File file = new File(pathToKeyStoreFile);
        // Only a missing file with a non-null password returns false; a null password goes on and
        // fails at toCharArray.
        if (password != null && !file.exists()) {
            return false;
        }
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        // A wrong password makes load throw, so that case ends in an exception rather than false;
        // true means the store loaded.
        keyStore.load(new FileInputStream(file), password.toCharArray());
        return true;
    }

    /**
     * A store file that is already there is opened with its password, so the new entry joins it.
     */
    private KeyStore generateKeyStore(File file, String passwordKS) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = null;
        // A new file is written as an empty store before any entry is added, and the caller's
        // later store call rewrites it with the entry.
        if (passwordKS != null && !file.exists()) {
            keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            keyStore.load(null, null);
            keyStore.store(new FileOutputStream(file), passwordKS.toCharArray());
        }
        return keyStore == null ? getKeyStore(file, passwordKS) : keyStore;
    }

    private KeyStore getKeyStore(File file, String passwordKS) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = null;
        // Returns null when the password is null or the file is absent.
        if (passwordKS != null && file.exists()) {
            keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            keyStore.load(new FileInputStream(file), passwordKS.toCharArray());
        }
        return keyStore;
    }

    private File getFile(String pathToFolder, String fileName) throws FileNotFoundException {
        return new File(pathToFolder, fileName);
    }
}
