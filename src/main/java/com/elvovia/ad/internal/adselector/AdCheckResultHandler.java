/*
 * Turns the ad-check server's answer into either a loaded ad or an error for the caller. onSuccess
 * maps the response type through AdCheckTypeMapper. Two outcomes report a fixed error. The third
 * walks the server's ordered list of show candidates, takes each one fresh from the response or
 * from the ads in adCache, and asks the selector's adLoader to load it. The first candidate that
 * loads is posted to the main thread as an AdSelectedRunnable, and that ends the call. Otherwise
 * the last failure goes to AdSelector.reportError, which also handles onError.
 */
package com.elvovia.ad.internal.adselector;

import androidx.annotation.NonNull;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.FiveAdImpl;
import com.elvovia.ad.internal.AdCallback;
import com.elvovia.ad.internal.AdCheckTypeMapper;
import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.CachedAd;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad_check.AdCheckListener;
import com.elvovia.ad.internal.ad_check.AdCheckResponse;
import com.elvovia.ad.internal.ad_check.ShowInformation;
import com.elvovia.ad.internal.context.AdCacheState;
import com.elvovia.ad.internal.context.AdRequestContext;
import com.elvovia.ad.internal.context.CachedAdHolder;
import com.elvovia.ad.internal.util.Result;

import java.util.List;

public final class AdCheckResultHandler implements AdCheckListener {
    public final AdSelector adSelector;

    public final AdCallback callback;

    public final AdCacheState adCache;

    public AdCheckResultHandler(
            AdSelector adSelector,
            FiveAdImpl callback,
            AdCacheState adCache) {
        this.adSelector = adSelector;
        this.callback = callback;
        this.adCache = adCache;
    }

    @Override
    public void onSuccess(@NonNull AdCheckResponse response) {
        // A mapped value other than 0, 1 or 2 matches no case, so this call reports nothing to the
        // callback.
        switch (AdCheckTypeMapper.map(response.type)) {
            case 0: {
                // server responds not to show an ad
                adSelector.reportError(new AdError2(AdErrorCode.AD_CHECK_ERROR_AD_CHECK_SERVER_RESPONDS_NOT_TO_SHOW_AD), callback);
                break;
            }
            case 1: {
                // suppressed
                adSelector.reportError(new AdError2(AdErrorCode.AD_CHECK_ERROR_SUPPRESSED), callback);
                break;
            }
            case 2: {
                // show some ad
                List<ShowInformation> showInformationList = response.showInformationList;
                // Keeps only the most recent failure, so when several candidates fail, the one
                // reported is the last. It is still null after the loop only when the list is
                // empty, because each pass either returns, sets it, or throws.
                AdError2 lastError = null;
                for (ShowInformation showInformation : showInformationList) {
                    Result result;
                    switch (AdCheckTypeMapper.map(showInformation.type)) {
                        case 0: {
                            // freshly won ad
                            Ad ad = showInformation.ad;
                            AdRequestContext requestContext = adCache.requestContext;
                            String slotId = requestContext.slotId;
                            int formatType = requestContext.formatType;
                            boolean loadable = false;
                            // A fresh ad is loadable only if it passes AdValidator against the
                            // request time, is not a MOVIE with moviePlaybackMode 1, and has a
                            // format config for this slot. For example, a MOVIE with mode 1 fails
                            // here even with a valid config.
                            if (AdValidator.isValid(ad, adCache.requestTimeMillis)
                                    && (ad.creativeType != CreativeType.MOVIE || ad.moviePlaybackMode != 1)
                                    && Ad.getFormatConfig(ad, slotId) != null) {
                                FormatConfig formatConfig = Ad.getFormatConfig(ad, slotId);
                                if (formatConfig != null) {
                                    // format types 1 and 2 need the normal config, 3 and 4 the full-screen config
                                    switch (formatType) {
                                        case 1:
                                        case 2:
                                            loadable = formatConfig.normalConfig != null;
                                            break;
                                        case 3:
                                        case 4:
                                            loadable = formatConfig.fullScreenConfig != null;
                                            break;
                                        // Any other format type leaves loadable false, so the ad
                                        // fails with LAST_FRESH_WIN_AD_NOT_LOADABLE.
                                        default:
                                            break;
                                    }
                                }
                            }
                            if (loadable) {
                                result = Result.success(showInformation.ad);
                            } else {
                                result = Result.failure(new AdError2(AdErrorCode.AD_CHECK_ERROR_LAST_FRESH_WIN_AD_NOT_LOADABLE));
                            }
                            break;
                        }
                        case 1: {
                            // previously cached ad
                            String adId = showInformation.adId;
                            CachedAd matchedAd = null;
                            // Matches the adId against the key of each cached entry and takes the
                            // first match. An id not in the cache gives
                            // LAST_CACHED_WIN_AD_NOT_FOUND; a match whose canBeLoaded is false
                            // gives SELECTED_CACHED_AD_CANNOT_BE_LOADED.
                            for (CachedAd cachedAd : adCache.cachedAds) {
                                if (adId.equals(cachedAd.entry.ad.key.adId)) {
                                    matchedAd = cachedAd;
                                    break;
                                }
                            }
                            if (matchedAd == null) {
                                result = Result.failure(new AdError2(AdErrorCode.AD_CHECK_ERROR_LAST_CACHED_WIN_AD_NOT_FOUND));
                            } else if (matchedAd.canBeLoaded) {
                                result = Result.success(matchedAd.entry.ad);
                            } else {
                                result = Result.failure(new AdError2(AdErrorCode.AD_CHECK_ERROR_SELECTED_CACHED_AD_CANNOT_BE_LOADED));
                            }
                            break;
                        }
                        default:
                            // A candidate type that maps to neither 0 nor 1 throws instead of
                            // being skipped, so the loop stops and no error reaches the callback.
                            throw new RuntimeException("Unknown ShowInformationType!");
                    }
                    // A failed candidate moves the loop on to the next one, so a later candidate
                    // can still succeed.
                    if (!result.isSuccess) {
                        lastError = result.error;
                        continue;
                    }
                    // A null holder from adLoader is recorded as EXCEED_NUM_MAX_LOAD and the loop
                    // goes on. A non-null holder goes to the main thread and the method returns at
                    // once, so later candidates are never tried.
                    CachedAdHolder holder = adSelector.adLoader.load((Ad) result.value);
                    if (holder != null) {
                        adSelector.mainHandler.post(new AdSelectedRunnable(adSelector, holder, adCache, callback));
                        return;
                    }
                    lastError = new AdError2(AdErrorCode.AD_CHECK_ERROR_LAST_CACHED_WIN_AD_EXCEED_NUM_MAX_LOAD);
                }
                if (lastError != null) {
                    adSelector.reportError(lastError, callback);
                } else {
                    adSelector.reportError(new AdError2(AdErrorCode.AD_CHECK_ERROR_WIN_AD_LIST_EMPTY), callback);
                }
                break;
            }
        }
    }

    @Override
    public void onError(@NonNull AdError2 error) {
        // Errors from the check itself take the same reportError path, so a NO_AD error here can
        // also start a refetch.
        adSelector.reportError(error, callback);
    }
}
