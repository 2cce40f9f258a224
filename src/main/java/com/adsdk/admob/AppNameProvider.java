/*
 * Static helpers that read app facts from a Context. They cover the app label from the package
 * manager, the process name, values from the manifest's meta-data Bundle, and whether an active
 * network is connected. A BigDecimal-based revenue sum for float totals sits alongside them.
 */
package com.adsdk.admob;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.math.BigDecimal;

/**
 * App facts the SDK reads: name, process, manifest meta-data and network state.
 */
public abstract class AppNameProvider {

    public static String getAppName(Context context) {
        try {
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        } catch (Exception e) {
            AdLogger.logWarning("Failed to read the app name: " + e.getMessage());
            // Any failure while loading the label, including a null context, gives null instead of
            // an exception.
            return null;
        }
    }

    /**
     * Only on API 28 and later.
     */
    public static String getProcessName() {
        return Application.getProcessName();
    }

    public static Object readMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Returns null both when the app has no meta-data at all and when the key is absent.
            return metaData == null ? null : metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getValue(Context context, String key) {
        Object value = readMetaData(context, key);
        // Any stored type becomes text, so an integer meta-data value 5 comes back as "5".
        return value == null ? null : String.valueOf(value);
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only a connected active network counts; a network that is present but still connecting
        // gives false.
        return info != null && info.isConnected();
    }

    /**
     * Adds revenue to a cached total without the rounding noise of float sums.
     */
    public static float accumulateRevenue(float cached, double revenue) {
        // String.valueOf gives the shortest decimal for the float, so 0.1f becomes "0.1" and
        // adding 0.2 yields exactly 0.3 before narrowing. The result keeps only float precision.
        return new BigDecimal(String.valueOf(cached)).add(new BigDecimal(String.valueOf(revenue))).floatValue();
    }
}
