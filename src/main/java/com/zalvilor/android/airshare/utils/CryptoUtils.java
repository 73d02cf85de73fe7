/*
 * Encrypts bytes in one call with AES, using the MD5 digest of the application id as the key.
 */
package com.zalvilor.android.airshare.utils;

import com.zalvilor.android.airshare.BuildConfig;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * AES with a key derived from the application id; null when encryption fails.
     */
    public static byte[] encrypt(byte[] data) {
        try {
            // MD5 gives 16 bytes, which selects AES-128.
            byte[] key = MessageDigest.getInstance("MD5").digest(BuildConfig.APPLICATION_ID.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, an unknown algorithm included, is printed and becomes null, so callers
            // must check the result.
            return null;
        }
    }
}
