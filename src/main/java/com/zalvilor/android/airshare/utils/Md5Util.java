/*
 * Hashes a string with MD5 and returns the digest as 32 lowercase hex characters, or an empty
 * string if hashing throws.
 */
package com.zalvilor.android.airshare.utils;

import java.security.MessageDigest;

public class Md5Util {

    public static String md5Hex(String src) {
        String res = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            md5.update(src.getBytes());
            byte[] b = md5.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                // Bytes are signed, so -1 becomes 255 and prints ff; values below 16 get a leading
                // zero, e.g. 10 prints 0a, keeping two digits per byte.
                i = b[offset];
                if (i < 0) {
                    i += 256;
                }
                if (i < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }
            res = buf.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

}
