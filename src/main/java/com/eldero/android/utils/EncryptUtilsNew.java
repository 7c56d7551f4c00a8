/*
 * Encrypts UTF-8 text with an RSA public key given as Base64 X.509 bytes; any failure, such as a
 * malformed key, is printed and returns an empty string rather than throwing.
 */
package com.eldero.android.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class EncryptUtilsNew {

    /**
     * RSA公钥分段加密，返回整体的Base64
     */
    public static String encryptRSA(String data, String publicKeyBase64) {
        try {
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.NO_WRAP)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 padding needs 11 bytes per block: a 1024-bit key takes 117 plain bytes per
            // chunk, so 200 bytes split into 117 + 83 and give 2 × 128 = 256 cipher bytes.
            int block = key.getModulus().bitLength() / 8 - 11;
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < bytes.length; i += block) {
                out.write(cipher.doFinal(bytes, i, Math.min(block, bytes.length - i)));
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
