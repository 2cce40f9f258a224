package com.adsdk.admob;

import android.content.Context;

public interface HelperActivityController {
    void startHelperActivity(Context context, String adPicId);
    void finishHelperActivity(Context context, String adPicId);
}
