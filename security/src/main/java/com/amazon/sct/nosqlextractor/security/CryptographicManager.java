/*
 * Encrypts and decrypts strings and byte arrays with AES in GCM mode, using a key cut from a seed
 * that MixedSeedBuilder builds in the seed storage directory. Every plaintext is the caller's
 * phrase followed by the data, and the output is Base64 of a fresh 12-byte IV, the ciphertext and
 * the 16-byte tag. Decryption reverses this and returns null when the recovered text does not
 * begin with the same phrase. One Cipher and one seed buffer are shared by all calls, and each
 * call re-initialises the cipher and rewinds the buffer before deriving the key.
 */
package com.amazon.sct.nosqlextractor.security;

import com.amazon.sct.nosqlextractor.environment.ServiceEnvironment;
import com.amazon.sct.nosqlextractor.logger.Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptographicManager {
    private static final String ALGORITHM_NAME = "AES";
    private static final String CIPHER_PARAM = ALGORITHM_NAME + "/GCM/NoPadding";
    private CharBuffer phrase;
    private Cipher cipher;

    public CryptographicManager() {
        File seedDir = new File(ServiceEnvironment.getSeedStorage());
        try {

            if (!seedDir.exists()) {
                boolean isSuccess = seedDir.mkdirs();
                if (isSuccess) {
                    Logger.CRYPTOGRAPHER.writeTrace("Seed storage dir was success create!Path:[%s]", seedDir);
                }
            }
            cipher = Cipher.getInstance(CIPHER_PARAM);
            phrase = new MixedSeedBuilder().buildSeed(seedDir);
            // Rewinds the buffer; getMasterPhrase repeats this reset because encoding the buffer
            // consumes it.
            phrase.position(0);
        } catch (Exception e) {
            // Failures are only logged, so cipher or phrase can stay null and later encrypt or
            // decrypt calls then fail.
            Logger.CRYPTOGRAPHER.writeCriticalError(e);
        }
    }

    public String encryptDataToString(String phrase, String data) throws Exception {
        // Example: phrase "id:" and data "abc" encrypt the string "id:abc", and
        // decryptDataToString with "id:" returns "abc".
        return encrypt(getMasterPhrase(), phrase + data);
    }

    public byte[] encryptDataToByteArray(String phrase, byte[] data) throws Exception {
        byte[] phraseArray = phrase.getBytes(StandardCharsets.UTF_8);
        ByteBuffer dataBuffer = ByteBuffer.allocate(phraseArray.length + data.length);
        dataBuffer.put(phraseArray);
        dataBuffer.put(data);
        // Returns Base64-encoded bytes, which decryptDataToByteArray decodes before decrypting.
        return Base64.getEncoder().encode(encrypt(getMasterPhrase(), dataBuffer.array()));
    }

    private String encrypt(CharBuffer masterPhrase, String data) throws Exception {
        return Base64.getEncoder().encodeToString(encrypt(masterPhrase, data.getBytes(StandardCharsets.UTF_8)));
    }

    // Output layout: 12-byte IV followed by the GCM ciphertext and tag.
    private byte[] encrypt(CharBuffer masterPhrase, byte[] data) throws Exception {
        SecureRandom random = new SecureRandom();
        // A new random IV per call makes the output differ between calls for the same input; with
        // the 128-bit tag, 5 plaintext bytes give 12 + 5 + 16 = 33 output bytes.
        byte[] ivBytes = new byte[12];
        random.nextBytes(ivBytes);
        GCMParameterSpec param = new GCMParameterSpec(128, ivBytes);
        byte[] masterPhraseByte = checkMasterPhrase(masterPhrase);
        SecretKeySpec keySpec = new SecretKeySpec(masterPhraseByte, ALGORITHM_NAME);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, param);
        byte[] encryptData = cipher.doFinal(data);
        byte[] result = new byte[ivBytes.length + encryptData.length];
        System.arraycopy(ivBytes, 0, result, 0, ivBytes.length);
        System.arraycopy(encryptData, 0, result, ivBytes.length, encryptData.length);
        return result;
    }

    public String decryptDataToString(String phrase, String encryptionData64) throws Exception {
        String decryptData = decrypt(getMasterPhrase(), encryptionData64);
        if (decryptData.startsWith(phrase)) {
            return decryptData.substring(phrase.length());
        }
        return null;
    }

    public byte[] decryptDataToByteArray(String phrase, byte[] encryptionData64) throws Exception {
        byte[] decryptData = decrypt(getMasterPhrase(), Base64.getDecoder().decode(encryptionData64));
        byte[] phraseArray = phrase.getBytes();
        // Compares the phrase against the start of the plaintext and gives null on the first
        // differing byte.
        for (int i = 0; i < phraseArray.length; i++) {
            if (phraseArray[i] != decryptData[i]) {
                return null;
            }
        }
        byte[] result = new byte[decryptData.length - phraseArray.length];
        System.arraycopy(decryptData, phraseArray.length, result, 0, result.length);
        return result;
    }

    private String decrypt(CharBuffer masterPhrase, String encryptionData) throws Exception {
        return new String(decrypt(masterPhrase, Base64.getDecoder().decode(encryptionData)), StandardCharsets.UTF_8);
    }

    private byte[] decrypt(CharBuffer masterPhrase, byte[] encryptionDecodeData) throws Exception {
        // 28 is the 12-byte IV plus the 16-byte tag, so only input with at least one ciphertext
        // byte is decrypted; anything of 28 bytes or fewer throws InvalidKeyException.
        if (encryptionDecodeData.length > 28) {
            byte[] ivBytes = Arrays.copyOfRange(encryptionDecodeData, 0, 12);
            byte[] encryptData = Arrays.copyOfRange(encryptionDecodeData, 12, encryptionDecodeData.length);
            GCMParameterSpec param = new GCMParameterSpec(128, ivBytes);
            byte[] masterPhraseByte = checkMasterPhrase(masterPhrase);
            SecretKeySpec keySpec = new SecretKeySpec(masterPhraseByte, ALGORITHM_NAME);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, param);
            return cipher.doFinal(encryptData);
        } else {
            throw new InvalidKeyException();
        }
    }

    // The AES key is the first half of the ASCII-encoded master phrase.
    private byte[] checkMasterPhrase(CharBuffer masterPhrase) throws NoSuchAlgorithmException {
        // The 32-character seed encodes to 32 bytes, so the key is 16 bytes and the cipher runs as
        // AES-128.
        byte[] masterPhraseByte = StandardCharsets.US_ASCII.encode(masterPhrase).array();
        return Arrays.copyOf(masterPhraseByte, masterPhraseByte.length / 2);
    }

    private CharBuffer getMasterPhrase() {
        phrase.position(0);
        return phrase;
    }
}
