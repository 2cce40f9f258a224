// Stand-in for the snebula SDK's ThinkingData adapter (the real SDK is not served here): logs what it is given and
// keeps a distinct id for the process; TA push and Adjust attribution tracking are off unless set.
package com.snebula.ta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.AdjustAttribution;

import org.json.JSONObject;

import java.util.UUID;

public class ThinkingDataAdapter {
    private final String mDistinctId = UUID.randomUUID().toString();
    private boolean mTAPushEnabled;
    private boolean mTrackAdjustAttributionEnabled;

    public boolean isTAPushEnabled() {
        return mTAPushEnabled;
    }

    public void setTAPushEnabled(boolean enabled) {
        mTAPushEnabled = enabled;
    }

    public boolean isTrackAdjustAttributionEnabled() {
        return mTrackAdjustAttributionEnabled;
    }

    public void setTrackAdjustAttributionEnabled(boolean enabled) {
        mTrackAdjustAttributionEnabled = enabled;
    }

    public void trackAdjustAttribution(AdjustAttribution attribution) {
        Log.i("StandIn", "ThinkingData trackAdjustAttribution " + attribution);
    }

    public String getDistinctId() {
        return mDistinctId;
    }

    public void reportThinkingEvent(String eventName) {
        Log.i("StandIn", "ThinkingData event " + eventName);
    }

    public void reportThinkingEventWithParams(String eventName, JSONObject params) {
        Log.i("StandIn", "ThinkingData event " + eventName + " " + params);
    }

    public void setThinkingUserProperty(String key, String value) {
        Log.i("StandIn", "ThinkingData userProperty " + key + "=" + value);
    }

    public void setThinkingUserProperty(String key, int value) {
        Log.i("StandIn", "ThinkingData userProperty " + key + "=" + value);
    }

    public void setThinkingUserProperty(String key, double value) {
        Log.i("StandIn", "ThinkingData userProperty " + key + "=" + value);
    }

    public void setThinkingFCMToken(String token) {
        Log.i("StandIn", "ThinkingData FCM token " + token);
    }

    public String getPushUrlPath(Intent intent) {
        return intent.getStringExtra("url");
    }

    public void showDeviceId(Activity activity) {
        new AlertDialog.Builder(activity).setMessage(mDistinctId).show();
    }
}
