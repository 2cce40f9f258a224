/*
 * Defines how a helper activity, identified by a tag string, is started and finished.
 */
package com.adsdk.admob;

import android.content.Context;

public interface HelperActivityController {
    void startHelperActivity(Context context, String tag);
    void finishHelperActivity(Context context, String tag);
}
