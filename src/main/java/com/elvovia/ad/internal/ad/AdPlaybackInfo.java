package com.elvovia.ad.internal.ad;

import androidx.annotation.Nullable;

/** How an ad's movie is played: its buffering, and how long playback may take before it counts as failed. */
public final class AdPlaybackInfo {
    @Nullable public final AdBufferConfig bufferConfig;
    @Nullable public final Long timeoutMs;

    public AdPlaybackInfo(@Nullable AdBufferConfig bufferConfig, @Nullable Long timeoutMs) {
        this.bufferConfig = bufferConfig;
        this.timeoutMs = timeoutMs;
    }
}
