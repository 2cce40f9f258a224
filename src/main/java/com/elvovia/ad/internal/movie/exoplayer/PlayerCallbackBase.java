package com.elvovia.ad.internal.movie.exoplayer;

/** Told what a movie player does; ExoPlayerCallback says what. */
public interface PlayerCallbackBase {
}
