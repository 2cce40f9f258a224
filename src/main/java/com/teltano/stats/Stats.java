/*
 * Sends each analytics event to three sinks: the native Sugar layer on the GL thread, Firebase
 * Analytics, and Sugar's Thinking tracker. Both overloads follow the same order and differ only in
 * passing the Bundle along, converted to JSON where needed.
 */
package com.teltano.stats;

import android.os.Bundle;

import com.teltano.sugar.FirebaseUtils;
import com.teltano.sugar.Sugar;
import com.teltano.sugar.SugarActivity;
import com.teltano.sugar.Utils;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Stats {

    public static void onEvent(String name) {
        runOnGLThread(() -> Sugar.reportSNEvent(name));
        FirebaseUtils.reportEvent(name);
        Sugar.onThinkingEvent(name);
    }

    /**
     * If no game activity exists, the runnable is dropped, so only the native report is lost; the
     * Firebase and Thinking reports are still sent.
     */
    private static void runOnGLThread(Runnable r) {
        Cocos2dxActivity activity = SugarActivity.gActivity;
        if (activity != null) {
            activity.runOnGLThread(r);
        }
    }

    public static void onEvent(String name, Bundle params) {
        // The bundle is converted to JSON separately for the native call and the Thinking call.
        runOnGLThread(() -> Sugar.reportSNEventWithParams(name, Utils.bundleToJson(params)));
        FirebaseUtils.reportEvent(name, params);
        Sugar.onThinkingEvent(name, Utils.bundleToJson(params));
    }
}
