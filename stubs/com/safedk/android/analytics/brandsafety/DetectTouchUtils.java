package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.view.MotionEvent;

/**
 * Stand-in for SafeDK's touch reporter (an ad-monitoring SDK that a build plugin injects): it only notes the touch.
 */
public class DetectTouchUtils {
    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
        Log.d("SafeDK", "activityOnTouch " + sdkPackage + " action=" + event.getActionMasked());
    }
}
