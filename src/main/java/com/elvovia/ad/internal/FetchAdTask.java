/*
 * Background task that fetches ads from the server and merges them into the cache. execute sends a
 * GET with common parameters plus the count and reason, writes each ad not already cached to its
 * response file, then under the store lock builds new CacheData via CacheUpdater, saves it and
 * snapshots the listeners. Listeners are told after the lock is released, response files of ads
 * the update removed are deleted, and the coordinator's copy of the cache is replaced last. Any
 * failure of the HTTP request or status is reported to eventReporter and yields false; malformed
 * JSON throws.
 */
package com.elvovia.ad.internal;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.elvovia.ad.FiveAdParams;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdKey;
import com.elvovia.ad.internal.bgtask.BackgroundTask;
import com.elvovia.ad.internal.cache.CacheData;
import com.elvovia.ad.internal.cache.CacheListener;
import com.elvovia.ad.internal.cache.CacheManager;
import com.elvovia.ad.internal.cache.CacheManager2;
import com.elvovia.ad.internal.cache.CacheUpdater;
import com.elvovia.ad.internal.context.AppContext;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.util.AdResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches ads into the cache. The answer holds the ads of each slot, the keys of the cached ads
 * to drop and the media config; each fresh ad's response is kept as "{adId}.response.json".
 */
public final class FetchAdTask extends BackgroundTask {
    public final @NonNull AppContext appContext;
    public final @NonNull AdConfigHolder adConfigHolder;
    public final int fetchCount;
    public final @NonNull CacheManager cacheManager;
    public final @NonNull HttpClient httpClient;
    public final @NonNull EventReporter eventReporter;
    public final @NonNull FiveAdParams adParams;
    /** Why the fetch runs: 3 after an impression, 4 after a request found no ad. */
    public final int reason;

    /**
     * Each argument is stored as given; this constructor performs no checks or work.
     */
    public FetchAdTask(
            final @NonNull AppContext appContext,
            final @NonNull AdConfigHolder adConfigHolder,
            final int fetchCount,
            final @NonNull CacheManager cacheManager,
            final @NonNull HttpClient httpClient,
            final @NonNull EventReporter eventReporter,
            final @NonNull FiveAdParams adParams,
            final int reason,
            final @NonNull AdFetchCoordinator coordinator) {
        super(3);
        this.appContext = appContext;
        this.adConfigHolder = adConfigHolder;
        this.fetchCount = fetchCount;
        this.cacheManager = cacheManager;
        this.httpClient = httpClient;
        this.eventReporter = eventReporter;
        this.adParams = adParams;
        this.reason = reason;
        this.coordinator = coordinator;
    }

    @WorkerThread
    @Override
    public final boolean execute() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        adConfigHolder.addCommonParams(params);
        params.put("n", Integer.toString(fetchCount));
        params.put("r", Integer.toString(reason));
        String url = AdConfigHolder.buildUrl(
                new Uri.Builder().scheme("https").authority(adConfigHolder.baseUrl.adHost), "fetch", params);
        AdResult<HttpResponse> result = httpClient.send(url, "GET", null, null);
        // A transport failure reports result.error; a non-200 status reports FETCH_BAD_STATUS,
        // such as "HTTP 404". Either way the cache is left untouched.
        if (!result.success || result.value.statusCode != 200) {
            eventReporter.report(result.success
                    ? new AdError2(AdErrorCode.FETCH_BAD_STATUS, "HTTP " + result.value.statusCode)
                    : result.error);
            return false;
        }
        JSONObject answer = new JSONObject(new String(result.value.body, StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        CacheManager2 store = cacheManager.store;
        // Only the key map is read here, to tell which fetched ads are already cached.
        Map<AdKey, Long> cached;
        synchronized (store.lock) {
            cached = store.cacheData.contents.entriesByKey;
        }

        // fresh ads only: an ad still cached is not added again
        LinkedHashMap<AdKey, Ad> addedAds = new LinkedHashMap<>();
        HashMap<AdKey, Long> addedMetadata = new HashMap<>();
        HashMap<String, List<AdKey>> fetchedSlots = new HashMap<>();
        // "slots" and "media_config" are required, so getJSONObject throws if they are missing;
        // "removed" is optional.
        JSONObject slots = answer.getJSONObject("slots");
        for (Iterator<String> slotIds = slots.keys(); slotIds.hasNext(); ) {
            String slotId = slotIds.next();
            JSONArray slotAds = slots.getJSONArray(slotId);
            ArrayList<AdKey> keys = new ArrayList<>();
            for (int i = 0; i < slotAds.length(); i++) {
                Ad ad = new Ad(slotAds.getJSONObject(i));
                // Each slot keeps every key it was sent, cached or not; only the file writes and
                // additions are limited to fresh ads.
                keys.add(ad.key);
                // Example: slot A sends k1, k2 and slot B sends k2, k3 while k1 is cached; k2 and
                // k3 are written once each, and the slots map to [k1, k2] and [k2, k3].
                if (!cached.containsKey(ad.key) && addedAds.put(ad.key, ad) == null) {
                    cacheManager.fileCache.writeFile(ad.key.adId + ".response.json",
                            slotAds.getJSONObject(i).toString().getBytes(StandardCharsets.UTF_8));
                    addedMetadata.put(ad.key, now);
                }
            }
            fetchedSlots.put(slotId, keys);
        }
        ArrayList<AdKey> removedKeys = new ArrayList<>();
        JSONArray removed = answer.optJSONArray("removed");
        for (int i = 0; removed != null && i < removed.length(); i++) {
            removedKeys.add(new AdKey(removed.getJSONObject(i)));
        }
        MediaConfig mediaConfig = new MediaConfig(answer.getJSONObject("media_config").getLong("refetch_interval_ms"));

        ArrayList<Ad> removedAds = new ArrayList<>();
        CacheData updated;
        ArrayList<CacheListener> listeners;
        synchronized (store.lock) {
            // Slots in the answer replace their old key lists; slots it omits keep theirs.
            HashMap<String, List<AdKey>> slotEntries = new HashMap<>(store.cacheData.contents.slotEntries);
            slotEntries.putAll(fetchedSlots);
            // removedAds starts empty and is only read after the update, so the ads CacheUpdater
            // puts in it are the ones whose files are deleted below.
            updated = new CacheUpdater(store, removedAds, removedKeys, new ArrayList<>(addedAds.values()),
                    addedMetadata, slotEntries, mediaConfig).update(store.cacheData);
            // Installed and saved under the lock, with the listeners copied, so listeners are then
            // told outside it.
            store.cacheData = updated;
            store.persister.save(updated);
            listeners = store.listeners.getAll();
        }
        for (CacheListener listener : listeners) {
            listener.onCacheUpdated(updated);
        }
        // Files are deleted only after the new cache, which no longer lists these ads, is
        // installed and saved.
        for (Ad removedAd : removedAds) {
            cacheManager.fileCache.deleteFile(removedAd.key.adId + ".response.json");
        }
        // The coordinator keeps its own copy under its own lock; its isFetching flag is cleared by
        // TaskWorker, not here.
        synchronized (coordinator.lock) {
            coordinator.cacheData = updated;
        }
        return true;
    }
}
