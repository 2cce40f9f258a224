/*
 * Turns a cache snapshot into a JSON index and writes it as UTF-8 bytes through FileCache; if
 * building the JSON fails, the error is reported and nothing is written.
 */
package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.FileCache;
import com.elvovia.ad.internal.ad.Ad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** Saves the cache's index, cache.json: when, which ads (their responses are kept beside it), the media config. */
public final class CachePersister {
    @NonNull public final FileCache fileCache;

    public CachePersister(@NonNull FileCache fileCache) {
        this.fileCache = fileCache;
    }

    public void save(@NonNull CacheData data) {
        try {
            JSONObject index = new JSONObject();
            // Example: a snapshot at 1000 with a config interval of 60000 and ads a and b gives
            // {"timestamp":1000,"refetch_interval_ms":60000,"ads":["a","b"]}.
            index.put("timestamp", data.timestampMillis);
            if (data.mediaConfig != null) {
                // This key is absent until a media config has been fetched.
                index.put("refetch_interval_ms", data.mediaConfig.refetchIntervalMillis);
            }
            JSONArray ads = new JSONArray();
            for (Ad ad : data.contents.ads) {
                ads.put(ad.key.adId);
            }
            index.put("ads", ads);
            fileCache.writeFile("cache.json", index.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }
    }
}
