package com.elvovia.ad.internal.movie.exoplayer;

/** A movie player as an ad's view drives it. */
public interface MoviePlayer {
    void prepare();

    void start();

    void pause();

    void resume();

    void seekTo(int positionMs);

    boolean isAudible();

    void setAudible(boolean toAudible);

    int getCurrentPositionMs();

    void release();
}
