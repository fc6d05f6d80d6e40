/*
 * Decrypts configuration and secret strings through the app environment's native call, hashes
 * bytes or UTF-8 text into uppercase hex, and decrypts strings through DesCipher. The two native
 * decryptions differ only in the command code passed to jniCall. digestString encodes the text
 * with charsetName and then goes through digestToHex, which formats the digest with toHexString.
 * Each decrypt method catches its own errors.
 */
package com.common.common.utils;

import com.common.common.UserAppEnv;

import java.security.MessageDigest;

/**
 * 加解密相关功能接口
 */
public class CipherUtils {
    //密钥数据
    private static byte[] keyBytes = {};
    //偏移向量
    private static byte[] ivBytes = {};
    //加密算法的名称
    private static String cipherAlgorithm = "DESede";
    //字符编码
    private static String charsetName = "UTF-8";

    /**
     * 配置表数据解密
     *
     * @param encodeStr 解密数据
     */
    public static String decryptConfig(String encodeStr) {
        try {
            byte[] result = UserAppEnv.getAppEnv().jniCall("3",encodeStr);
            // The native result bytes become a String through ValueUtils. Any exception, including
            // one from jniCall, is printed and logged and the method returns null, so callers must
            // check for null.
            return ValueUtils.bytesToString(result);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log("" + e.getMessage());
        }
        return null;
    }

    /**
     * key取值
     *
     * @param encodeStr 解密数据
     */
    public static String decryptSecret(String encodeStr) {
        try {
            byte[] result = UserAppEnv.getAppEnv().jniCall("5",encodeStr);
            // Works the same way as decryptConfig: failures are logged and give null.
            return ValueUtils.bytesToString(result);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log("" + e.getMessage());
        }

        return null;
    }

    /**
     * 字节数组摘要
     *
     * @param bytes 字节数组
     * @return String
     */
    public static String digestToHex(byte[] bytes) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("");
            messageDigest.reset();
            messageDigest.update(bytes);
            return toHexString(messageDigest.digest());
        } catch (Exception ex) {
            // Checked digest errors are rethrown unchecked, so callers of digestToHex need no
            // throws clause.
            throw new RuntimeException(ex);
        }
    }

    /**
     * 字符串摘要
     *
     * @param data 字符串
     * @return String
     * @throws Exception 抛出异常类
     */
    public static String digestString(String data) throws Exception {
        return digestToHex(data.getBytes(charsetName));
    }

    /**
     * 解密字符串，失败时返回原值
     *
     * @param key           密钥数据
     * @param encryptString 加密字符串
     */
    public static String desDecrypt(String key, String encryptString) {
        try {
            // The key is the second argument. If decryption throws, the parameter keeps its input,
            // so the ciphertext comes back unchanged and a caller cannot tell failure from
            // success.
            encryptString = DesCipher.decrypt(encryptString, key, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptString;
    }

    /**
     * 字节数组转16进制字符串
     *
     * @param b 字节数组
     * @return String
     */
    public static String toHexString(byte[] b) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < b.length; i++) {
            // The mask makes the byte unsigned: -1 becomes 255 and gives "ff", while 10 gives "a",
            // which the next branch pads to "0a".
            String s = Integer.toHexString(b[i] & 0xFF);
            if (s.length() == 1) {
                buf.append("0" + s);
            } else {
                buf.append(s);
            }
        }

        // Each byte yields exactly two characters, so {10, -1} gives "0AFF" and an empty array
        // gives "".
        return buf.toString().toUpperCase();

    }

}
