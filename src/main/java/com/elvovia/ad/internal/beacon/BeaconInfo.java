/*
 * Immutable record of one beacon event: the ad and request context, the error, the sound state, a
 * timestamp and an optional session time. The shorter constructor takes the ad and the session
 * time from an AdSession, then hands off to the full constructor.
 */
package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.context.AdRequestContext;
import com.elvovia.ad.internal.context.AdSession;
import com.elvovia.ad.internal.soundstate.SoundState;

public final class BeaconInfo {
    @Nullable public final Ad ad;
    @NonNull public final AdRequestContext context;
    @NonNull public final AdError2 error;
    @NonNull public final SoundState soundState;
    public final long timestamp;
    @Nullable
    public final Long sessionTime;

    public BeaconInfo(
        @Nullable AdSession session,
        @NonNull AdRequestContext context,
        @NonNull AdError2 error,
        @NonNull SoundState soundState,
        long timestamp
    ) {
        // With a null session, both ad and sessionTime are null; otherwise getSessionTime is read
        // once here and boxed.
        this(session != null ? session.ad : null, context, error, soundState, timestamp, session != null ? Long.valueOf(session.getSessionTime()) : null);
    }

    public BeaconInfo(
            @Nullable Ad ad,
            @NonNull AdRequestContext context,
            @NonNull AdError2 error,
            @NonNull SoundState soundState,
            long timestamp,
            @Nullable Long sessionTime
    ) {
        this.ad = ad;
        this.context = context;
        this.error = error;
        this.soundState = soundState;
        this.timestamp = timestamp;
        this.sessionTime = sessionTime;
    }
}
