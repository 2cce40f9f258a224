package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.AdCacheContents;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdKey;
import com.elvovia.ad.internal.media_config.MediaConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class CacheUpdater {
    public final CacheManager2 manager;
    public final List removed;
    public final List removedKeys;
    public final List addedAds;
    public final Map addedMetadata;
    public final Map metadata;
    public final MediaConfig mediaConfig;

    public CacheUpdater(
            CacheManager2 manager,
            ArrayList removed,
            ArrayList removedKeys,
            List addedAds,
            HashMap addedMetadata,
            HashMap metadata,
            MediaConfig mediaConfig) {
        this.manager = manager;
        this.removed = removed;
        this.removedKeys = removedKeys;
        this.addedAds = addedAds;
        this.addedMetadata = addedMetadata;
        this.metadata = metadata;
        this.mediaConfig = mediaConfig;
    }

    /**
     * Builds a new CacheData from the specified CacheData: drops the ads of removedKeys
     * (collected in removed) and adds the ads and metadata held by this updater.
     * It doesn't copy Bitmap or Movie.
     *
     * @param data CacheData object of the current cache content.
     */
    public final CacheData update(CacheData data) {

        List<Ad> updatedAds = new ArrayList<>(data.contents.ads);
        Map<AdKey, Long> updatedMetadata = new HashMap<>(data.contents.entriesByKey);

        // removed is cleared on every call, so after update it holds only the ads dropped by this
        // call.
        this.removed.clear();

        // Ads are matched by key. removedKeys is a List, so each contains check scans the whole
        // list.
        for (Ad ad : updatedAds) {
            /* Collect the ads whose keys are to be removed */
            if (removedKeys.contains(ad.key)) {
                removed.add(ad);
            }
        }

        // removeAll uses Ad equality, so duplicates equal to a removed ad are dropped too.
        updatedAds.removeAll(removed);

        /* Enrich the entries with fresh ads */
        updatedAds.addAll(addedAds);
        // On a shared key, added metadata overwrites the existing value.
        updatedMetadata.putAll(addedMetadata);

        /* Remove the metadata whose ads are no longer in the list */
        HashSet<AdKey> validAdKeys = new HashSet<>();
        for (Ad ad : updatedAds) {
            validAdKeys.add(ad.key);
        }
        // Keys are collected first and removed afterwards, because removing while iterating keySet
        // would throw ConcurrentModificationException.
        ArrayList<AdKey> orphaned = new ArrayList<>();
        for (AdKey key : updatedMetadata.keySet()) {
            if (!validAdKeys.contains(key)) {
                orphaned.add(key);
            }
        }
        for (AdKey key : orphaned) {
            updatedMetadata.remove(key);
        }

        // The third map is passed through as given, not merged with the current contents.
        AdCacheContents updatedContents = new AdCacheContents(updatedAds, updatedMetadata, metadata);

        /* Update the media config */
        MediaConfig updatedConfig = this.mediaConfig;
        // The media config is replaced outright, even when it is null. The timestamp comes from
        // System.currentTimeMillis, not from the manager's Clock.
        return new CacheData(
                updatedContents,
                updatedConfig,
                System.currentTimeMillis());
    }
}
