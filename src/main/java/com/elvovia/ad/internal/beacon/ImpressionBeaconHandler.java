/*
 * Handles a fired impression beacon for a FiveAdImpl. When the ad is LOADED and has a current
 * session, it records the impression and removes the shown ad from the shared cache under the
 * store's lock. It then saves the new cache data, deletes the ad's stored response file, and
 * starts a background fetch unless one is already running. In any other state, or with no session,
 * it passes an error to handleError. The BeaconCallback field is cast back to FiveAdImpl, which
 * the constructor's parameter type guarantees.
 */
package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdImpl;
import com.elvovia.ad.FiveAdState;
import com.elvovia.ad.internal.AdCacheContents;
import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdFetchCoordinator;
import com.elvovia.ad.internal.FetchAdTask;
import com.elvovia.ad.internal.ImpressionTracker;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdKey;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;
import com.elvovia.ad.internal.cache.CacheData;
import com.elvovia.ad.internal.cache.CacheListener;
import com.elvovia.ad.internal.cache.CacheManager;
import com.elvovia.ad.internal.cache.CacheManager2;
import com.elvovia.ad.internal.context.AdSession;
import com.elvovia.ad.internal.media_config.MediaConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ImpressionBeaconHandler implements BeaconTask.BeaconListener {

    public final BeaconCallback ad;

    public ImpressionBeaconHandler(FiveAdImpl ad) {
        this.ad = ad;
    }

    @Override
    public void onFired(long timestamp, @NonNull AdBeacon beacon) {
        final FiveAdImpl fiveAd = (FiveAdImpl) ad;
        FiveAdState currentFiveAdState;
        // The state is read once under stateLock; later steps use this copy, so a state change
        // after this point is not seen.
        synchronized (fiveAd.stateLock) {
            currentFiveAdState = fiveAd.state;
        }
        final AdError2 adError;
        if (currentFiveAdState != FiveAdState.LOADED) {
            adError = new AdError2(
                AdErrorCode.AD_CONTROLLER_INVALID_STATE_ON_IMPRESSION, "CurrentState: " + currentFiveAdState.name());
        } else {
            final AdSession currentAdSession = fiveAd.currentSession.get();
            if (currentAdSession != null){
                ImpressionTracker impressionTracker = fiveAd.impressionTracker;
                if (impressionTracker != null) {
                    impressionTracker.onImpression(timestamp, fiveAd.trackingInfo);
                }

                // remove the shown ad from the cache
                CacheManager cacheManager = fiveAd.components.cacheManager;
                // Only the current session's ad key is removed. removedAds collects each cached Ad
                // with that key, which can be none if the ad is no longer cached.
                Collection<AdKey> removedKeys = Collections.singletonList(currentAdSession.ad.key);
                ArrayList<Ad> removedAds = new ArrayList<>();
                CacheManager2 store = cacheManager.store;
                CacheData previous;
                MediaConfig mediaConfig;
                CacheData updated;
                ArrayList<CacheListener> listeners;
                // The new contents are built from copies of the previous ad list and key map, so
                // the previous CacheData is left as it was. Slot entries are reused as they are,
                // and the timestamp is set to the current time.
                synchronized (store.lock) {
                    previous = store.cacheData;
                    ArrayList<Ad> remainingAds = new ArrayList<>(previous.contents.ads);
                    Map entriesByKey = new HashMap<>(previous.contents.entriesByKey);
                    removedAds.clear();
                    for (Ad cachedAd : remainingAds) {
                        if (removedKeys.contains(cachedAd.key)) {
                            removedAds.add(cachedAd);
                        }
                    }
                    remainingAds.removeAll(removedAds);
                    for (AdKey key : removedKeys) {
                        entriesByKey.remove(key);
                    }
                    AdCacheContents contents = new AdCacheContents(remainingAds, entriesByKey, previous.contents.slotEntries);
                    mediaConfig = previous.mediaConfig;
                    updated = new CacheData(contents, mediaConfig, System.currentTimeMillis());
                    // Assigning and saving inside the lock keeps the stored and saved data in
                    // step; listeners are copied out so they can be called after the lock is
                    // released.
                    store.cacheData = updated;
                    store.persister.save(updated);
                    listeners = store.listeners.getAll();
                }
                if (previous.mediaConfig != mediaConfig && mediaConfig != null) {
                    for (CacheListener listener : listeners) {
                        listener.onCacheUpdated(updated);
                    }
                }
                // Files are deleted outside the lock; the name is the ad id plus ".response.json",
                // so an ad id "a1" gives "a1.response.json".
                for (Ad removedAd : removedAds) {
                    cacheManager.fileCache.deleteFile(removedAd.key.adId + ".response.json");
                }

                // start fetching unless a fetch is already running
                AdFetchCoordinator fetchCoordinator = fiveAd.components.adFetchCoordinator;
                // If a fetch is running, the method returns here with no error. Otherwise
                // isFetching is set under the lock so only one caller enqueues, and the task is
                // enqueued after the lock is released.
                synchronized (fetchCoordinator.lock) {
                    if (fetchCoordinator.isFetching) {
                        return;
                    }
                    fetchCoordinator.isFetching = true;
                }
                fetchCoordinator.taskRunner.enqueue(new FetchAdTask(
                        fetchCoordinator.appContext,
                        fetchCoordinator.adConfigHolder,
                        fetchCoordinator.fetchCount,
                        fetchCoordinator.cacheManager,
                        fetchCoordinator.httpClient,
                        fetchCoordinator.eventReporter,
                        fetchCoordinator.adParams,
                        3,
                        fetchCoordinator));
                return;
            } else {
                adError = new AdError2(
                        AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_IMPRESSION);
            }
        }
        // Only the two error paths reach here, because the successful path has already returned.
        fiveAd.handleError(0, adError);
    }
}
