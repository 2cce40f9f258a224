package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdCacheContents;
import com.elvovia.ad.internal.media_config.MediaConfig;

/** The cache's contents at one time, with the media config the server last sent (none before the first fetch). */
public final class CacheData {
    @NonNull public final AdCacheContents contents;
    @Nullable public final MediaConfig mediaConfig;
    public final long timestampMillis;

    public CacheData(@NonNull AdCacheContents contents, @Nullable MediaConfig mediaConfig, long timestampMillis) {
        this.contents = contents;
        this.mediaConfig = mediaConfig;
        this.timestampMillis = timestampMillis;
    }
}
