/*
 * Checks LaunchDayTracker's launch count, its first-launch-of-the-day flag and its day counting.
 * It also checks how GamePrefs falls back between two preference files and writes to both, and how
 * SdkConstantReader looks up keys. Each test starts with one launch already recorded.
 * clearProcessState then stands for a new process whose preferences persist, which the launch
 * count test relies on.
 */
package com.common.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.common.LauncherUtil;
import com.sdk.common.SdkConstantReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestBase;

/** The launch records the start makes, the game's preferences they read, and the SDK config the start loads. */
@RunWith(RobolectricTestRunner.class)
public class LaunchDayAndPrefsTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void eachStartAddsOneLaunchThatALaterStartReadsBack() throws Exception {
        LaunchDayTracker first = LaunchDayTracker.getInstance();
        assertEquals(1, first.getLaunchCount());
        // The single recorded launch is also the first launch of today.
        assertTrue(first.isFirstLaunchToday());

        clearProcessState(); // the process ends; its preferences stay
        LaunchDayTracker later = LaunchDayTracker.getInstance();
        // The new instance reads the count and the last launch time back from storage without
        // adding a launch of its own. recordLaunch adds the second launch.
        assertEquals(1, later.getLaunchCount());
        assertTrue(later.getLastLaunchTime() > 0);
        later.recordLaunch(app);
        assertEquals(2, later.getLaunchCount());
        // Both launches fall on the same day, so the later one is not the first of today.
        assertFalse(later.isFirstLaunchToday());
    }

    @Test
    public void launchDaysFollowTheFirstPlayDayTheGameStored() {
        LaunchDayTracker tracker = LaunchDayTracker.getInstance();
        // With no first-play time stored, the day count starts at 1.
        assertEquals(1, tracker.getDaysSinceFirstLaunch(app)); // the game has stored no first-play time yet

        long nowSeconds = System.currentTimeMillis() / 1000;
        // The first-play time is stored in seconds as an int, set here to three days (3 × 86400
        // seconds) ago.
        GamePrefs.getInstance(app).putInt("user_firstPlayTime", (int) (nowSeconds - 3 * 86400));
        // The first day counts as 1, so a time three whole days back gives day 4, and LauncherUtil
        // reports the same number.
        assertEquals(4, tracker.getDaysSinceFirstLaunch(app));
        assertEquals(4, LauncherUtil.getLauncherDays(app));

        // The day counters' keys are hidden (empty) and share the key that holds the last launch
        // time, a long, so reading them as an int throws.
        assertThrows(ClassCastException.class, () -> tracker.getLaunchDayIndex(app));
    }

    @Test
    public void gamePrefsReadTheUserFileThenTheCocosFileAndPut2WritesBoth() {
        SharedPreferences user = app.getSharedPreferences("GameUserPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences cocos = app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        // At first only the second file holds values, so every read falls back to it.
        cocos.edit().putString("name", "cocos").putInt("level", 3).putBoolean("sound", true).commit();
        GamePrefs prefs = GamePrefs.getInstance(app);
        assertEquals("cocos", prefs.getString("name", "def"));
        assertEquals(3, prefs.getInt("level", 0));
        assertTrue(prefs.getBoolean("sound", false));

        user.edit().putString("name", "user").commit();
        // Once the user file holds name, its value wins over the second file's value.
        assertEquals("user", prefs.getString("name", "def"));
        // A key missing from both files gives the default.
        assertEquals("def", prefs.getString("missing", "def"));
        assertEquals(5, prefs.getInt("missing", 5));

        // The put methods write to both files, so either file on its own reads the values back.
        prefs.putInt("score", 7);
        prefs.putString("nick", "ann");
        prefs.putBoolean("music", true);
        for (SharedPreferences file : new SharedPreferences[]{user, cocos}) {
            assertEquals(7, file.getInt("score", 0));
            assertEquals("ann", file.getString("nick", null));
            assertTrue(file.getBoolean("music", false));
        }
    }

    @Test
    public void sdkConfigReadAtTheStartAnswersItsKeys() {
        // A known key maps to its matching constant, and an unknown key gives null.
        assertEquals(SdkConstantReader.SDK_VERSION, SdkConstantReader.getValue("SDK_VERSION"));
        assertNull(SdkConstantReader.getValue("NO_SUCH_KEY"));
    }
}
