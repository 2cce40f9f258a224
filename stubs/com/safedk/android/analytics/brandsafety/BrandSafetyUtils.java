// Stand-in for SafeDK's BrandSafetyUtils (the real SDK is not served here): logs the launches it is given.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.util.Log;

public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String sdkPackage) {
        Log.i("StandIn", "SafeDK detectAdClick " + sdkPackage + " " + intent);
    }
}
