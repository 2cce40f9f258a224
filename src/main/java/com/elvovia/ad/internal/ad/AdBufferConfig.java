/*
 * Holds the four buffering thresholds for the movie player. The no-argument constructor takes
 * DefaultLoadControl's defaults, and the other takes explicit values.
 */
package com.elvovia.ad.internal.ad;

import androidx.media3.exoplayer.DefaultLoadControl;

/** How much of a movie the player buffers, in milliseconds. */
public final class AdBufferConfig {
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;

    /** ExoPlayer's own defaults. */
    public AdBufferConfig() {
        this(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS,
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);
    }

    /**
     * Values are stored as given; nothing here checks that minBufferMs stays at or below
     * maxBufferMs or that any duration is non-negative.
     */
    public AdBufferConfig(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
    }
}
