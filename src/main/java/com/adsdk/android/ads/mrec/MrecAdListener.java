package com.adsdk.android.ads.mrec;

import com.adsdk.admob.AdEventAdapter;

/**
 * It provides overridable callback methods for a {@link com.adsdk.android.ads.mrec.OxMrecAdHelper} instance
 * to notify the app of specific MREC ad events.
 */
public abstract class MrecAdListener extends AdEventAdapter {
    /**
     * Called when an app opens a modal webview from a widget. This refers specifically
     * to the widgets that are used from AppLovin MAX.
     * For Example, callbacks used by MAX 1) onAdExpanded() and 2) onAdCollapsed()
     */
    public void onAdExpanded() {
    }

    /**
     * Called after the widget's modal webview closes and control is returned to the application.
     * This refers specifically to the widgets that are used from AppLovin MAX.
     * For Example, callbacks used by MAX 1) onAdExpanded() and 2) onAdCollapsed()
     */
    public void onAdCollapsed() {
    }
}
