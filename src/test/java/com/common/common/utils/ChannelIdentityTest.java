/*
 * Checks how ChannelUtil picks a channel from the manifest's channel meta-data, along with lookups
 * of version and union id. It also checks DES decryption and hex formatting in CipherUtils.
 * channelFromManifest writes the channel string into the shadow package's meta-data and runs init
 * again, so each test sets its own channel list before reading from the singleton.
 */
package com.common.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class ChannelIdentityTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The meta-data is changed on Robolectric's mutable package info before init runs, so init
     * sees the new value.
     */
    private ChannelUtil channelFromManifest(String channels) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", channels);
        ChannelUtil.getInstance().init(app);
        return ChannelUtil.getInstance();
    }

    @Test
    public void weightedChannelListPicksByWeightAndKeepsTheChoice() {
        // The entries are name:weight pairs separated by |. With weights 0, 100 and 0, only beta
        // can be drawn, so the weighted pick is deterministic.
        ChannelUtil channels = channelFromManifest("alpha:0|beta:100|gamma:0");
        assertEquals("beta", channels.getChannel());
        // The channel id is beta's zero-based position in the list, which is 1.
        assertEquals(1, channels.getChannelId());
        assertEquals("not the first channel: no ads experiment", -1, channels.getAdChannelId());
        // getFirstChannelId returns the first listed name, whatever channel was chosen.
        assertEquals("alpha", channels.getFirstChannelId());
        assertTrue(channels.hasMultipleChannels());

        // The choice is kept: a new start reads it back, whatever the weights say now.
        clearProcessStateQuietly();
        assertEquals("beta", channelFromManifest("alpha:100|beta:0").getChannel());
    }

    @Test
    public void plainStoreChannelCarriesItsRegion() {
        // A single name without a weight is used directly as the channel.
        ChannelUtil channels = channelFromManifest("google");
        // A google channel carries its region: none is configured here, so it ends in "-".
        assertEquals("google-", channels.getChannel());
        assertEquals("google-", channels.getFriendlyChannel());
        assertEquals("google", channels.getFirstChannelId());
        assertEquals("release", channels.getBuildType());
    }

    @Test
    public void identityValues() {
        VersionManager versions = VersionManager.getInstance();
        assertEquals(1, versions.getVersionCode(app));
        assertEquals("1.0", versions.getVersionName(app));
        // The version tag is the version name and the version code joined by an underscore.
        assertEquals("1.0_1", versions.getVersionTag(app));

        UnionIdUtils.setUnionId(app, "union-7");
        // The union id that was set reads back unchanged.
        assertEquals("union-7", UnionIdUtils.getUnionId(app));
        // The union id and channel id keys are hidden strings, given empty: they share one key.
        UnionIdUtils.setChannelId(app, "42");
        assertEquals("42", UnionIdUtils.getUnionId(app));
        assertEquals("", UnionIdUtils.getCompanyName());
    }

    @Test
    public void desDecryptReadsWhatDesEncryptedAndHexIsUpperCase() throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec("k3y-8chr".getBytes(StandardCharsets.UTF_8))));
        // Seals a known text with standard DES/ECB/PKCS5Padding under an 8-byte key and Base64
        // without line breaks, which is the form desDecrypt reads.
        String sealed = Base64.encodeToString(cipher.doFinal("snake battle".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

        assertEquals("snake battle", CipherUtils.desDecrypt("k3y-8chr", sealed));
        // A 5-byte key cannot form a DES key, and desDecrypt returns its input unchanged instead
        // of throwing.
        assertEquals("a wrong key gives the text back", sealed, CipherUtils.desDecrypt("short", sealed));
        // Each byte becomes two upper-case hex digits, leading zeros are kept and 0xff is not
        // sign-extended, so 0, 10, 0xff and 127 give 00, 0A, FF and 7F.
        assertEquals("000AFF7F", CipherUtils.toHexString(new byte[]{0, 10, (byte) 0xff, 127}));
        // The native decryption stand-in has nothing to give.
        assertEquals(null, CipherUtils.decryptConfig("x"));
    }

    /**
     * Wraps the checked exception of clearProcessState in an AssertionError, so tests without a
     * throws clause can call it.
     */
    private void clearProcessStateQuietly() {
        try {
            clearProcessState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
