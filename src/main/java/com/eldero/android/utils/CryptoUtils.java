/*
 * Both methods derive the same pair from one key string, so text decrypts only under the key it
 * was encrypted with; 16 hex characters are 16 UTF-8 bytes, which makes this AES-128.
 */
package com.eldero.android.utils;

import com.eldero.android.utilslibrary.EncryptUtils;

/**
 * 用字符串密钥做AES加解密，key和iv取自密钥的MD5
 */
public class CryptoUtils {

    public static String encrypt(String key, String data) throws Exception {
        String hash = EncryptUtils.encryptMD5ToString(key);
        return EncryptUtils.encryptAES2Base64(data, hash.substring(0, 16), hash.substring(16));
    }

    public static String decrypt(String key, String data) throws Exception {
        String hash = EncryptUtils.encryptMD5ToString(key);
        return EncryptUtils.decryptBase64AES(data, hash.substring(0, 16), hash.substring(16));
    }
}
