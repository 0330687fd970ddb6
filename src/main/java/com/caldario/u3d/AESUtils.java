package com.caldario.u3d;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the blacklist's entries: Base64 text of AES/ECB/PKCS5Padding ciphertext, keyed by the
 * SHA-256 digest of the key string's UTF-8 bytes.
 */
public final class AESUtils {

    private AESUtils() {}

    /** Returns the plain text, or null when the input does not decode or decrypt. */
    public static String decrypt(String encrypted, String key) {
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
