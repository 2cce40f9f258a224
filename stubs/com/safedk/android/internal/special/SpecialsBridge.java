// Stand-in for SafeDK's SpecialsBridge (the real SDK is not served here): passes the player calls through.
package com.safedk.android.internal.special;

import androidx.media3.exoplayer.ExoPlayer;

public class SpecialsBridge {
    public static void ExoPlayerPlay(ExoPlayer player) {
        player.play();
    }

    public static void ExoPlayerPause(ExoPlayer player) {
        player.pause();
    }

    public static void ExoPlayerSeekTo(ExoPlayer player, long positionMs) {
        player.seekTo(positionMs);
    }

    public static void ExoPlayerRelease(ExoPlayer player) {
        player.release();
    }
}
