/*
 * Keeps an ad with the wall-clock time its session began.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;

/** A loaded ad's session, from its load on. */
public final class AdSession {
    @NonNull public final Ad ad;
    public final long startTimeMillis;

    public AdSession(@NonNull Ad ad, long startTimeMillis) {
        this.ad = ad;
        this.startTimeMillis = startTimeMillis;
    }

    public long getSessionTime() {
        // Reads the system clock, so startTimeMillis must be in System.currentTimeMillis terms;
        // clock changes skew the result.
        return System.currentTimeMillis() - startTimeMillis;
    }
}
