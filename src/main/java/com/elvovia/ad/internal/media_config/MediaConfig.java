package com.elvovia.ad.internal.media_config;

/** The app's (media's) settings from the server. */
public final class MediaConfig {
    /** How long after a fetch a request that found no ad may fetch again. */
    public final long refetchIntervalMillis;

    public MediaConfig(long refetchIntervalMillis) {
        this.refetchIntervalMillis = refetchIntervalMillis;
    }
}
