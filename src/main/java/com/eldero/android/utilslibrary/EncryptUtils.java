/*
 * AES-CBC with PKCS5 padding over UTF-8 text, with Base64 without line breaks as the ciphertext
 * form, plus a lowercase hex MD5. Key and IV arrive as strings and are used as their UTF-8 bytes.
 */
package com.eldero.android.utilslibrary;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

    public static String encryptAES2Base64(String data, String key, String iv) throws Exception {
        byte[] bytes = aes(Cipher.ENCRYPT_MODE, key, iv).doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String decryptBase64AES(String data, String key, String iv) throws Exception {
        byte[] bytes = aes(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(data, Base64.NO_WRAP));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * A 16, 24 or 32 byte key selects AES-128, 192 or 256, and the IV must be 16 bytes; other
     * lengths make init throw, and the public methods pass that on.
     */
    private static Cipher aes(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    public static String encryptMD5ToString(String data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps the leading zero, so byte 0x0a gives "0a" and the result is always 32
                // characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
