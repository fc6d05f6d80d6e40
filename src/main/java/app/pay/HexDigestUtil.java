/*
 * Hashes a byte array with the named MessageDigest algorithm and returns the first 16 bytes of the
 * digest as 32 lowercase hex characters. hexOf is the only public entry point, and it runs the
 * data through digest, then bytesToHexChars, then a String wrapper.
 */
package app.pay;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class HexDigestUtil {
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    private static byte[] digest(String algorithm, byte[] data) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is rethrown as an unchecked exception, so callers do not have to
            // handle a checked exception.
            throw new IllegalStateException("Could not find MessageDigest with algorithm \"" + algorithm + "\"", e);
        }
        return md.digest(data);
    }


    private static char[] digestToChars(String algorithm, byte[] data) {
        return bytesToHexChars(digest(algorithm, data));
    }

    // Hex-encodes the first 16 bytes into 32 lowercase characters
    private static char[] bytesToHexChars(byte[] bytes) {
        final char[] c = new char[32];

        int hexIndex;
        int byteIndex;
        // Each pass reads one byte and writes two characters, so the loop ends after exactly 16
        // bytes and needs at least that many as input. For example, byte 0xA3 gives 'a' and then
        // '3'.
        for (hexIndex=0, byteIndex=0; hexIndex < c.length; byteIndex++) {
            byte b = bytes[byteIndex];
            c[hexIndex++] = hexDigits[b >>> 4 & 0xF];
            c[hexIndex++] = hexDigits[b       & 0xF];
        }

        return c;
    }

    private static String digestToText(String algorithm, byte[] data) {
        return new String(digestToChars(algorithm, data));
    }

    public static String hexOf(byte[] data) {
        return HexDigestUtil.digestToText("", data);
    }
}
