/*
 * Process-wide store for the chosen GDPRTool, kept as an int under "gdpr_tool" in private
 * "AdSdkCommon" preferences; until initPreferences succeeds, reads return null and writes do
 * nothing.
 */
package com.adsdk.android.ads.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

public final class GdprToolStore {

    public static final GdprToolStore instance = new GdprToolStore();

    public static SharedPreferences sharedPreferences;


    public final void initPreferences(Context context) {
        // Only the first call with a non-null context binds the static preferences; later calls
        // keep them.
        if (context != null && sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("AdSdkCommon", Context.MODE_PRIVATE);
        }
    }

    public final GDPRTool getSavedTool() {

        // -1 means no tool: missing preferences, a missing key or a null tool written by saveTool
        // all read back as -1, and any int GDPRTool does not contain yields null.
        int toolInt = sharedPreferences != null ? sharedPreferences.getInt("gdpr_tool", -1) : -1;
        return GDPRTool.Companion.containsValue(toolInt) ? GDPRTool.Companion.fromValue(toolInt) : null;
    }

    public final void saveTool(GDPRTool tool) {
        SharedPreferences.Editor editor;
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                SharedPreferences.Editor preferences = editor.putInt("gdpr_tool", tool != null ? tool.getValue() : -1);
                if (preferences != null) {
                    preferences.apply();
                }
            }
        }

    }
}
