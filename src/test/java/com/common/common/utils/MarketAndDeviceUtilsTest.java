/*
 * Drives the SDK's utility classes against a live Robolectric activity and checks what they leave
 * behind: started intents, toasts and dialogs, preferences, system settings and returned maps. The
 * market links are tried twice. The first time a market resolves. The second time Robolectric
 * refuses intents that nothing resolves, which sends each helper down its no-market path. The
 * dialog checks click real buttons and then idle the main looper so that dismissals and listeners
 * run. Extending AppTestBase resets caches such as DeviceInfoCache after each test.
 */
package com.common.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.common.apm.bean.EventNameBean;
import com.common.apm.bean.LogFileEventBean;
import com.common.common.R;
import com.common.common.UserAppHelper;

import event.EventType;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

/** Market links, dialogs, and the device, push and APM helpers, on a running activity. */
@RunWith(RobolectricTestRunner.class)
public class MarketAndDeviceUtilsTest extends AppTestBase {
    /**
     * JUnit builds a new instance of the class for each test method, so each test gets its own
     * created, started and resumed activity.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void marketOpensGooglePlayOrTellsThereIsNoMarket() throws Exception {
        assertTrue(MarketUtils.gotoGooglePlay(act));
        // gotoGooglePlay starts the market for a result, so the intent is read from the result
        // queue; 119 is the request code that handleActivityResult accepts later.
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(119, started.requestCode);
        assertEquals("market://details?id=" + act.getPackageName(), started.intent.getDataString());
        assertEquals("com.android.vending", started.intent.getPackage());
        // The third argument names the market app to open, and this intent lands in the plain
        // started-activity queue, not the for-result one.
        assertTrue(MarketUtils.gotoMarketWithPackage(act, "some.game", "com.other.market"));
        Intent market = shadowOf(act).getNextStartedActivity();
        assertEquals("market://details?id=some.game", market.getDataString());
        assertEquals("com.other.market", market.getPackage());

        // With this flag, Robolectric throws ActivityNotFoundException for any intent that no
        // activity resolves, which is how the helpers below meet a device without a market.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no market app installed
        String hint = act.getString(R.string.no_market_hint);
        assertFalse(MarketUtils.gotoGooglePlay(act));
        // Idling first lets a toast that the helper posts to the main looper be shown before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        // With an empty market package, the same missing market is reported as a dialog titled
        // with the hint string, where gotoGooglePlay gave a toast.
        assertFalse(MarketUtils.gotoMarketWithPackage(act, "some.game", ""));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(act.getString(R.string.hint), shadowOf(dialog).getTitle());
        assertEquals(hint, shadowOf(dialog).getMessage());

        // Only request code 119 is claimed; code 1 returns false.
        assertFalse(MarketUtils.handleActivityResult(1, Activity.RESULT_OK, null));
        assertTrue(MarketUtils.handleActivityResult(119, Activity.RESULT_OK, null));
        // A handled result with no earlier COMMENT value stores "1".
        assertEquals("1", UserAppHelper.getStringPref("COMMENT", ""));
        UserAppHelper.setStringPref("COMMENT", "earlier");
        // A second handled result keeps the existing COMMENT value instead of writing "1" over it.
        MarketUtils.handleActivityResult(119, Activity.RESULT_OK, null);
        assertEquals("earlier", UserAppHelper.getStringPref("COMMENT", ""));
    }

    @Test
    public void dialogsShowTheirTextAndButtonsAndClicksReachTheListeners() {
        DialogHelper.getInstance().showMessageDialog(act, "Title", "Body");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Body", shadowOf(dialog).getMessage());
        // The message dialog's positive button is labelled OK, and clicking it dismisses the
        // dialog once the looper has run.
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // Each listener writes the which code it receives into its own slot, so the checks below
        // show which listener each button reached.
        int[] clicked = new int[2];
        DialogInterface.OnClickListener ok = (d, which) -> clicked[0] = which;
        DialogInterface.OnClickListener cancel = (d, which) -> clicked[1] = which;
        DialogHelper.getInstance().showConfirmDialog(act, "Top", "Sure?", "Go", ok, cancel);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Top", shadowOf(dialog).getTitle());
        assertEquals("Sure?", shadowOf(dialog).getMessage());
        // isCancelable false means the back key does not close the dialog, so the user has to
        // press one of its buttons.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Go", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The cancel listener sits on the neutral button, not the negative one, and its label
        // comes from the helper, not from the caller.
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
        assertEquals(DialogInterface.BUTTON_NEUTRAL, clicked[1]);

        // Without content the named confirm button still shows.
        DialogHelper.getInstance().showConfirmDialog(act, "Top", "", "Go", ok, cancel);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void deviceHelpersAnswerForThisDeviceAndActivity() {
        // The cached device info is expected to equal a fresh getDeviceInfo(false) read.
        assertEquals(DevicesUtils.getDeviceInfo(false), DeviceInfoCache.getInstance().getValue());
        // Looks up a string resource by its name: a known name gives its R id, and an unknown one
        // gives 0 instead of throwing.
        assertEquals(R.string.no_market_hint, LocaleCompat.getLocaleInt("no_market_hint"));
        assertEquals(0, LocaleCompat.getLocaleInt("no_such_string"));

        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower
        // 16, so 0x30002 reads back as "3.2".
        gl.reqGlEsVersion = 0x30002;
        shadowOf((ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        assertEquals("3.2", GlEsVersionUtil.getGlEsVersion(act));

        // 51 on the system's 0–255 scale is 20 percent (51 × 100 / 255 = 20).
        Settings.System.putInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        assertEquals(20, BrightnessUtil.getBrightness(act)); // no window brightness yet: the system's, of 255
        // Every percentage from 1 to 100 must come back unchanged after going through the window
        // brightness, so neither conversion may lose a step.
        for (int value = 1; value <= 100; value++) {
            BrightnessUtil.setBrightness(act, value);
            assertEquals(value, BrightnessUtil.getBrightness(act));
        }
        // Zero reads back as 1, the lowest value getBrightness gives after a set in this test.
        BrightnessUtil.setBrightness(act, 0);
        assertEquals(1, BrightnessUtil.getBrightness(act));

        // The SDK property reads 35 in this Robolectric environment; an unknown property gives the
        // caller's default, here 7.
        assertEquals(35, SystemPropertiesReader.getInt("ro.build.version.sdk", 0));
        assertEquals(7, SystemPropertiesReader.getInt("no.such.property", 7));
    }

    @Test
    public void pushOpenSourceComesFromTheExtrasOrTheLink() {
        // The push kind is told apart by an extra, either google.message_id or a CM_TYPE of
        // LOCAL_PUSH or UM_PUSH_REMOTE, and its label comes back under the open_uri key.
        assertEquals("firebase_push", open(new Intent().putExtra("google.message_id", "m1")).get("open_uri"));
        assertEquals("local_push", open(new Intent().putExtra("CM_TYPE", "LOCAL_PUSH")).get("open_uri"));
        assertEquals("umeng_push", open(new Intent().putExtra("CM_TYPE", "UM_PUSH_REMOTE")).get("open_uri"));
        Map<String, String> link = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a")));
        assertEquals("deep_link", link.get("open_source"));
        assertEquals("https://example.com/a", link.get("open_uri"));
        assertEquals("other_protocal", open(new Intent(Intent.ACTION_VIEW, Uri.parse("game://x"))).get("open_source"));
        // An intent with no push extras and no data gives null, not an empty map.
        assertNull(open(new Intent()));

        // oneSignalPending is a static flag set from outside the intent; while it is set, even an
        // empty intent resolves to onesignal_push.
        PushOpenSourceResolver.oneSignalPending = true;
        assertEquals("onesignal_push", open(new Intent()).get("open_uri"));
        assertNull(open(new Intent())); // the OneSignal flag counts once
    }

    private static Map<String, String> open(Intent intent) {
        return PushOpenSourceResolver.resolveOpenSource(intent);
    }

    @Test
    public void apmBeansNameTheirEventAndLogToAFile() throws Exception {
        assertEquals("game_start", new EventNameBean("game_start").eventName);

        // The name anr ends up in the log file's name and the "2" in business_type, as the checks
        // below show.
        EventType anr = new EventType("anr", "2");
        LogFileEventBean bean = new LogFileEventBean(anr);
        // The log file is made, but its blanked open mode makes RandomAccessFile refuse it.
        assertThrows(IllegalArgumentException.class, () -> bean.writeLog(act, "main", "stack"));
        // getCrashFilePath still names the file although the write failed; the file is on disk and
        // is called the event id followed by _anr.log.
        File log = new File(bean.getCrashFilePath());
        assertEquals(bean.getEventId() + "_anr.log", log.getName());
        assertTrue(log.exists());
        // A bean built from the same type and the existing log path reports the event id of the
        // bean that made the file.
        assertEquals(bean.getEventId(), new LogFileEventBean(anr, log.getPath()).getEventId());

        // fieldsToJson puts the event id under message_id and the type's second value under
        // business_type.
        JSONObject fields = bean.fieldsToJson();
        assertEquals(bean.getEventId(), fields.getString("message_id"));
        assertEquals("2", fields.getString("business_type"));
    }
}
