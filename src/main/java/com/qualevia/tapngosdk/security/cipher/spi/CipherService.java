package com.qualevia.tapngosdk.security.cipher.spi;

/**
 * A cipher over bytes and over text (the text form carried as Base64).
 */
public interface CipherService {
    String encryptString(String s);

    byte[] encrypt(byte[] b);

    String decryptString(String s);

    byte[] decrypt(byte[] b);
}
