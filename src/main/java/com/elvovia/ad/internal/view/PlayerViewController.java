package com.elvovia.ad.internal.view;

/** The view around a movie player, told of what the player does so it can show it. */
public interface PlayerViewController {
    void onPaused();

    void onResumed();

    void onSeeked();
}
