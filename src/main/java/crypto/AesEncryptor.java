/*
 * Encryption side of the AES-GCM pair: the Base64 ciphertext it returns is the input
 * AesCipherUtil.decrypt reads, and the Base64 IV must be decoded and passed to
 * AesCipherUtil.createCipher together with the same key.
 */
package crypto;

import android.util.Base64;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Utils for AES.
 */
public final class AesEncryptor {
  /**
   * Encrypts the data with AES/GCM and returns the Base64 IV and the
   * Base64 ciphertext.
   */
  public static Pair encrypt(SecretKey secretKey, String data)
      throws IOException, InvalidAlgorithmParameterException,
             InvalidKeyException, NoSuchAlgorithmException,
             NoSuchPaddingException {
    SecureRandom secureRandom = new SecureRandom();
    // A fresh 12-byte IV is drawn on every call; it has to travel with the ciphertext, since
    // decryption cannot proceed without it.
    byte[] iv = secureRandom.generateSeed(12);

    final Cipher cipher =
        AesCipherUtil.createCipher(Cipher.ENCRYPT_MODE, iv, secretKey);

    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    final CipherOutputStream cipherOutputStream =
        new CipherOutputStream(outputStream, cipher);

    cipherOutputStream.write(data.getBytes("UTF-8"));
    // Closing the cipher stream runs the cipher's final step, which writes the GCM tag; reading
    // the buffer before close would leave it out.
    cipherOutputStream.close();

    byte[] bytes = outputStream.toByteArray();
    outputStream.close();

    // Base64.DEFAULT inserts line breaks, which Base64.decode in AesCipherUtil accepts.
    String cipherBase64Str = Base64.encodeToString(bytes, Base64.DEFAULT);
    String ivBase64Str = Base64.encodeToString(iv, Base64.DEFAULT);

    return new Pair<>(ivBase64Str, cipherBase64Str);
  }
}
