// Stand-in for SafeDK's DetectTouchUtils (the real SDK is not served here): touches feed SafeDK's ad-click detection, which is not here.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;
import android.view.View;

public class DetectTouchUtils {
    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
    }

    public static void viewOnTouch(String sdkPackage, View view, MotionEvent event) {
    }
}
