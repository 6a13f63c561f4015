/*
 * Exposes a JDK-internal key pair and self-signed certificate generator through a small public
 * API, reaching it only by reflection. The static block resolves the generator class once, trying
 * the sun.security.x509 package and then the keytool package, and every instance wraps one
 * delegate built with the given key and signature algorithm names. Each method looks up the
 * matching delegate method by name and wraps any reflective or delegate failure in an unchecked
 * exception. Callers in this code call generate before reading the key or certificate.
 */
package com.amazon.sct.nosqlextractor.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class CertAndKeyGen {
    /**
     * Resolved once per class load; if neither candidate class exists, the IllegalStateException
     * surfaces as ExceptionInInitializerError and this class cannot be used.
     */
    private static final Class DELEGATE_CLASS;
    private final Object delegate;

    static {
        Class clazz;

        try {
            clazz = Class.forName("sun.security.x509.CertAndKeyGen");

        } catch (Exception e1) {
            try {
                clazz = Class.forName("sun.security.tools.keytool.CertAndKeyGen");

            } catch (Exception e2) {
                throw new IllegalStateException("Could not find a CertAndKeyGen class", e2);
            }
        }
        DELEGATE_CLASS = clazz;
    }

    public CertAndKeyGen(String keyAlg, String sigAlg) {
        try {
            this.delegate = DELEGATE_CLASS.getConstructor(String.class, String.class).newInstance(keyAlg, sigAlg);
        } catch (Exception e) {
            throw new IllegalStateException("Could not construct a CertAndKeyGen class", e);
        }
    }

    public CertAndKeyGen(String keyAlg, String sigAlg, String providerName) {
        try {
            // SelfSignedCertificateManager passes a null provider name here.
            this.delegate = DELEGATE_CLASS.getConstructor(String.class, String.class, String.class).newInstance(keyAlg, sigAlg, providerName);
        } catch (Exception e) {
            throw new IllegalStateException("Could not construct a CertAndKeyGen class", e);
        }
    }

    public void generate(int keyBits) {
        try {
            DELEGATE_CLASS.getMethod("generate", int.class).invoke(delegate, keyBits);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public PrivateKey getPrivateKey() {
        try {
            return (PrivateKey) DELEGATE_CLASS.getMethod("getPrivateKey").invoke(delegate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public X509Certificate getSelfCertificate(X500Principal x500Name, long validitySeconds) {
        try {
            // The JDK class takes its own X500Name, made from the principal.
            Class nameClass = Class.forName("sun.security.x509.X500Name");
            Object name = nameClass.getMethod("asX500Name", X500Principal.class).invoke(null, x500Name);
            return (X509Certificate) DELEGATE_CLASS.getMethod("getSelfCertificate", nameClass, long.class).invoke(delegate, name, validitySeconds);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
