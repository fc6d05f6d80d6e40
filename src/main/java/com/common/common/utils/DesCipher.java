/*
 * Decrypts Base64 DES ciphertext with a UTF-8 key, using ECB when iv is null and CBC with that IV
 * otherwise; every failure propagates to the caller as an exception.
 */
package com.common.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES decryption of Base64 text: ECB without an IV, CBC with one.
 */
public class DesCipher {
    public static String decrypt(String data, String key, String iv) throws Exception {
        // DESKeySpec uses the first 8 bytes of the UTF-8 key and throws InvalidKeyException when
        // there are fewer.
        DESKeySpec keySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
        javax.crypto.SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
        Cipher cipher;
        if (iv == null) {
            cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
        } else {
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            // The IV must encode to exactly 8 bytes, the DES block size, or init throws.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        }
        byte[] plain = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
