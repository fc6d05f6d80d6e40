/*
 * Checks small utility classes against the JDK or Android behavior they must match. It covers
 * Base64 encoding compared with java.util.Base64, number parsing with fallbacks, truncation in the
 * debug log, date formatting while copying JSON, and an AES round trip. It also pins the current
 * results of a few classes whose constant texts are empty. DebugLog is switched off again after
 * every test, so logging enabled in one test does not carry into the next.
 */
package app.util;

import static org.junit.Assert.*;

import android.util.Base64;
import android.util.Pair;

import app.config.LogBridge;
import app.pay.HexDigestUtil;
import crypto.AesCipherUtil;
import crypto.AesEncryptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilCryptoTest {
    @After
    public void tearDown() {
        DebugLog.setEnabled(false);
    }

    @Test
    public void base64EncoderEncodesBytesAndTextWithPadding() {
        // The inputs are 0 to 4 bytes long plus multi-byte UTF-8 text, so every padding case
        // appears: no = for "abc", one for "ab", and two for "a" and "abcd".
        for (String text : new String[]{"", "a", "ab", "abc", "abcd", "héllo wörld"}) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            String encoded = new String(Base64Encoder.encode(bytes));
            assertEquals(java.util.Base64.getEncoder().encodeToString(bytes), encoded);
            assertEquals(text, new String(java.util.Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
        }
        byte[] all = new byte[256];
        // All 256 byte values must round-trip, including the negative ones above 127, so sign
        // handling of the input bytes is covered.
        for (int i = 0; i < all.length; i++) all[i] = (byte) i;
        assertArrayEquals(all, java.util.Base64.getDecoder().decode(new String(Base64Encoder.encode(all))));
        // Only the first 2 bytes are encoded, so "abc" gives the encoding of "ab", which ends in
        // one padding =.
        assertEquals("YWI=", new String(Base64Encoder.encodeWithLength("abc".getBytes(), 2)));
    }

    @Test
    public void conversionUtilsAndReversedConstants() {
        assertEquals(12, ConversionUtils.toInt("12"));
        // toInt truncates a double, so 3.9 gives 3. Both a null and the text "null" give 0.
        assertEquals(3, ConversionUtils.toInt(3.9));
        assertEquals(0, ConversionUtils.toInt(null));
        assertEquals(0, ConversionUtils.toInt("null"));
        // Unparsable or empty text falls back to the default, while a Long is converted to its
        // value.
        assertEquals(7, ConversionUtils.toIntOrDefault("x", 7));
        assertEquals(7, ConversionUtils.toIntOrDefault("", 7));
        assertEquals(5, ConversionUtils.toIntOrDefault(5L, 7));
        assertEquals("cba", ConversionUtils.reverseString("abc"));
        // Both names are hidden strings (reverseString("")), so they stay empty.
        assertEquals("", ReversedConstants.keyName);
        assertEquals("", ReversedConstants.valueName);
    }

    @Test
    public void debugLogCutsAtLimitOnlyWhenEnabled() {
        StringBuilder longMsg = new StringBuilder();
        // The message is 4100 characters long, past the 4000-character limit.
        for (int i = 0; i < 4100; i++) longMsg.append('x');
        // Before setEnabled(true), nothing reaches the log.
        DebugLog.info("T1", "quiet");
        assertTrue(ShadowLog.getLogsForTag("T1").isEmpty());
        DebugLog.setEnabled(true);
        DebugLog.info("T1", longMsg.toString());
        DebugLog.info("T1", "short");
        // The long message is cut to exactly 4000 characters rather than split, since the very
        // next entry is the short message.
        assertEquals(4000, ShadowLog.getLogsForTag("T1").get(0).msg.length());
        assertEquals("short", ShadowLog.getLogsForTag("T1").get(1).msg);
    }

    @Test
    public void jsonDateCopierFormatsDatesInFieldsAndArrays() throws Exception {
        // GregorianCalendar months count from zero, so month 0 is written as 01 in the formatted
        // text.
        Date date = new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTime();
        JSONObject source = new JSONObject();
        source.put("when", date);
        source.put("list", new JSONArray().put(date).put(5));
        source.put("name", "n");
        JSONObject target = new JSONObject();
        // Dates are rewritten as yyyy-MM-dd HH:mm:ss text both at the top level and inside arrays.
        // Numbers and strings are copied unchanged.
        JsonDateCopier.copyWithFormattedDates(source, target);
        assertEquals("2024-01-02 03:04:05", target.get("when"));
        assertEquals("2024-01-02 03:04:05", target.getJSONArray("list").get(0));
        assertEquals(5, target.getJSONArray("list").get(1));
        assertEquals("n", target.get("name"));
    }

    @Test
    public void aesRoundTripAndWrongKeyFails() throws Exception {
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        Pair pair = AesEncryptor.encrypt(key, "secret text 秘密");
        // The first part of the pair is the Base64 IV, 12 bytes long, and the second part is the
        // ciphertext that is handed to decrypt.
        byte[] iv = Base64.decode((String) pair.first, Base64.DEFAULT);
        assertEquals(12, iv.length);
        assertEquals("secret text 秘密",
                AesCipherUtil.decrypt(AesCipherUtil.createCipher(Cipher.DECRYPT_MODE, iv, key), (String) pair.second));

        // Decrypting with a different key must throw IOException rather than return garbled text.
        SecretKeySpec wrong = new SecretKeySpec(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, "AES");
        try {
            AesCipherUtil.decrypt(AesCipherUtil.createCipher(Cipher.DECRYPT_MODE, iv, wrong), (String) pair.second);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void hiddenStringsAsGiven() {
        // The digest name is a blanked literal, so every call throws.
        try {
            HexDigestUtil.hexOf("abc".getBytes());
            fail();
        } catch (IllegalStateException expected) {
        }
        // The texts are hidden (empty) and logging is never switched on, so nothing is written.
        assertEquals("", LogBridge.firstText);
        LogBridge.logInfo("info");
        LogBridge.logWarning("warn");
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> "info".equals(l.msg) || "warn".equals(l.msg)));
    }
}
