/*
 * Checks UserAppHelper's static state and its singleton: which activity is current after a launch,
 * typed preference round trips, device info, bookkeeping of startup tasks, and how the debug level
 * is resolved. clearProcessState from AppTestBase simulates a new process start while stored
 * preferences remain, and the once-only task test relies on that.
 */
package com.common.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.common.common.utils.AppLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.base.DefaultActivity;
import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class UserAppHelperTest extends AppTestBase {
    @Test
    public void defaultActivityOpensFromAnIntentAndIsRecorded() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefaultActivity.class);
        // setup() drives the new activity through create, start and resume. Afterwards it is not
        // finishing, and UserAppHelper holds it as the current activity.
        DefaultActivity act = Robolectric.buildActivity(DefaultActivity.class, intent).setup().get();
        assertFalse(act.isFinishing());
        assertEquals(DefaultActivity.class.getName(), UserAppHelper.currentActivityName);
        assertEquals(act, UserAppHelper.getCurrentActivity());
    }

    @Test
    public void preferencesAndDeviceInfoReadBack() {
        UserAppHelper.setStringPref("name", "snake");
        UserAppHelper.setIntPref("level", 7);
        UserAppHelper.setBooleanPref("sound", true);
        assertEquals("snake", UserAppHelper.getStringPref("name", ""));
        assertEquals(7, UserAppHelper.getIntPref("level", 0));
        assertTrue(UserAppHelper.getBooleanPref("sound", false));
        // A key that was never written gives back the default.
        assertEquals(-2, UserAppHelper.getIntPref("missing", -2));

        assertEquals(android.os.Build.MODEL, UserAppHelper.getDeviceModel());
        assertTrue(UserAppHelper.getDeviceInfo(false).contains(android.os.Build.MODEL));
        // Two calls return the same UDID, so it stays stable within a run.
        assertEquals(UserAppHelper.getDeviceUdid(), UserAppHelper.getDeviceUdid());
    }

    @Test
    public void startupTasksAreDoneOnlyWhenEveryRegisteredTaskIs() {
        UserAppHelper helper = UserAppHelper.getInstance();
        // With no task registered, areAllTasksDone holds vacuously.
        assertTrue("no task registered", helper.areAllTasksDone());
        helper.registerTask("load", true);
        helper.registerTask("login", true);
        helper.markTaskDone("load", true);
        // One of the two registered tasks is still undone, which keeps the result false.
        assertFalse("login left undone", helper.areAllTasksDone());
        helper.markTaskDone("login", true);
        assertTrue(helper.areAllTasksDone());
    }

    @Test
    public void onceOnlyTasksAreRememberedAcrossStarts() {
        UserAppHelper.getInstance().registerTask("tutorial", false);
        // A task registered with false and marked done is stored, so after the simulated restart,
        // registering it again already counts as done.
        UserAppHelper.getInstance().markTaskDone("tutorial", false);
        // A new start: a once-only task done before counts as done.
        clearProcessStateQuietly();
        UserAppHelper.getInstance().registerTask("tutorial", false);
        assertTrue(UserAppHelper.getInstance().areAllTasksDone());
    }

    @Test
    public void debugLevelFollowsTheStoredGameDebugFlag() {
        // Until the stored debug flag is set, every level resolves to 0.
        assertEquals(0, UserAppHelper.resolveDebugLevel(1));
        UserAppHelper.setAppDebugStatic(1);
        assertEquals(1, UserAppHelper.resolveDebugLevel(1));
        AppLogger.debugEnabled = false;
        assertEquals("level 3 needs logging on", 0, UserAppHelper.resolveDebugLevel(3));
        AppLogger.debugEnabled = true;
        // With the flag set and logging on, level 3 gives 1, whereas level 2 still gives 0.
        assertEquals(1, UserAppHelper.resolveDebugLevel(3));
        assertEquals(0, UserAppHelper.resolveDebugLevel(2));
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
