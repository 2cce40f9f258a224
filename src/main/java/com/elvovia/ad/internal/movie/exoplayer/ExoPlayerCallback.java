package com.elvovia.ad.internal.movie.exoplayer;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError2;

/** Told of ExoPlayerWrapper's playback states and errors, on the main thread. */
public interface ExoPlayerCallback extends PlayerCallbackBase {
    void onReady();

    void onBuffering();

    void onEnded();

    void onMoviePlayerError(@NonNull AdError2 error);
}
