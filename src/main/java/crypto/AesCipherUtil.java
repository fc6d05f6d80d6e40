/*
 * Helpers for AES in GCM mode. createCipher builds a cipher from a mode, an IV and a key. decrypt
 * Base64-decodes a message and streams it through a cipher to get a UTF-8 string. decrypt expects
 * a decrypting cipher from createCipher, built with the same IV and key used for encryption.
 */
package crypto;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public abstract class AesCipherUtil {
  public static String decrypt(Cipher cipher, String msg)
      throws IOException {
    byte[] encodeBuffer = Base64.decode(msg, Base64.DEFAULT);
    final ByteArrayInputStream byteArrayInputStream =
        new ByteArrayInputStream(encodeBuffer);

    CipherInputStream cipherInputStream =
        new CipherInputStream(byteArrayInputStream, cipher);
    // Bytes are collected in a growing list because the plaintext length is known only when the
    // stream ends.
    ArrayList<Byte> values = new ArrayList<>();
    int nextByte;
    while ((nextByte = cipherInputStream.read()) != -1) {
      values.add((byte) nextByte);
    }

    byte[] bytes = new byte[values.size()];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = values.get(i);
    }

    return new String(bytes, "UTF-8");
  }

  public static Cipher createCipher(int encryptMode, byte[] iv,
                                    SecretKey secretKey)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
             NoSuchAlgorithmException, NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // 128-bit authentication tag length; the IV given here must be the same one used when
    // encrypting.
    GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
    cipher.init(encryptMode, secretKey, gcmParameterSpec);

    return cipher;
  }
}
