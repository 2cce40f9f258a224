package com.elvovia.ad.internal.ad.format_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/** How an ad is laid out in a slot: inline (normal) or full screen, each as the server describes it. */
public final class FormatConfig {
    @Nullable public final JSONObject normalConfig;
    @Nullable public final JSONObject fullScreenConfig;

    public FormatConfig(@NonNull JSONObject json) {
        this.normalConfig = json.optJSONObject("normal");
        this.fullScreenConfig = json.optJSONObject("full_screen");
    }
}
