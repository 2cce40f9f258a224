package com.elvovia.ad.internal.movie.exoplayer;

import androidx.annotation.NonNull;

/** Builds a movie player for the callback registered first. */
public interface PlayerResourceBuilder {
    void registerCallback(@NonNull PlayerCallbackBase callback);

    @NonNull
    MoviePlayer build();
}
