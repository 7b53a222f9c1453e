/*
 * Encrypts and decrypts with RSA using OAEP padding with SHA-1 and MGF1. Both keys arrive as
 * Base64 and are parsed once in the constructor: the public key as X.509 and the private key as
 * PKCS#8. A key that fails to parse is stored as null, so every later call with it fails. Each
 * public method turns any failure into a null result instead of an exception. The PaddingMode
 * chosen at construction picks the cipher transformation on each call.
 */
package com.qualevia.tapngosdk.security.cipher.spi;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaCipher implements CipherService {
    private PublicKey publicKey;
    private PrivateKey privateKey;
    public static final String PROVIDER_NAME = "SunJCE";
    private static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private PaddingMode paddingMode;

    public RsaCipher(PaddingMode p, String publicKeyBase64, String privateKeyBase64) {
        paddingMode = p;

        publicKey = parsePublicKey(publicKeyBase64);
        privateKey = parsePrivateKey(privateKeyBase64);
    }

    private PrivateKey parsePrivateKey(String privateKeyBase64) {
        try {
            // NO_WRAP here refers only to encoding; decoding accepts input with or without line
            // breaks.
            byte[] d = Base64.decode(privateKeyBase64, Base64.NO_WRAP);
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(d);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(privateKeySpec);
        } catch (Exception e) {
            return null;
        }
    }

    private PublicKey parsePublicKey(String publicKeyBase64) {
        try {
            byte[] d = Base64.decode(publicKeyBase64, Base64.NO_WRAP);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(d);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(publicKeySpec);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A new Cipher is built for each call, so calls share no cipher state; a null key makes init
     * throw, and the caller turns that into null.
     */
    private byte[] crypt(int type, Key key, byte[] data)
            throws Exception {
        Cipher cipher = Cipher.getInstance(getTransformation(paddingMode));
        cipher.init(type, key);
        return cipher.doFinal(data);
    }

    private String getTransformation(PaddingMode p) {
        switch (p) {
            case RSA_ECB_OAEP_WITH_SHA1_AND_MGF1_PADDING:
                return "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
        }
        return "";
    }

    public enum PaddingMode {RSA_ECB_OAEP_WITH_SHA1_AND_MGF1_PADDING}

    @Override
    public String encryptString(String s) {
        try {
            // OAEP with SHA-1 limits the plaintext to the key size in bytes minus 42, for example
            // 214 bytes with a 2048-bit key; longer input makes doFinal throw, and the result is
            // null.
            byte[] encrypted = encrypt(s.getBytes("UTF-8"));
            // Flag 0 is Base64.DEFAULT, which inserts line breaks into long output and ends it
            // with a newline, unlike the NO_WRAP used for the keys.
            return encrypted == null ? null : Base64.encodeToString(encrypted, 0);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    public byte[] encrypt(byte[] b) {
        try {
            final byte[] bytes = crypt(Cipher.ENCRYPT_MODE, publicKey, b);
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String decryptString(String s) {
        return null;
    }

    @Override
    public byte[] decrypt(byte[] b) {
        try {
            // Expects raw ciphertext bytes, not Base64, so a caller must decode the output of
            // encryptString before passing it here.
            final byte[] bytes = crypt(Cipher.DECRYPT_MODE, privateKey, b);
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }
}
