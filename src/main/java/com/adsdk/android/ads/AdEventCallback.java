/*
 * Abstract hook the host app extends to supply attribution tokens and install age, and optionally
 * receive tracked events.
 */
package com.adsdk.android.ads;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class AdEventCallback {

    @Nullable
    public abstract OxAdjustTokens getAdjustTokens();

    public abstract int getDayCountSinceInstall();

    public void onTrackEvent(@NonNull String event, @Nullable Bundle params) {
    }

}
