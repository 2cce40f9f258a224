/*
 * Sets up APS and requests its banner, interstitial, rewarded and MREC bids, with all settings
 * read from manifest meta-data. initialize registers APS on the UI thread and sets the shared
 * initialized flag. Each resolve*Slot method then caches its slot id in a static field, and the
 * matching load*Ad reads that field. So a slot must be resolved before it is loaded, or the
 * request carries a null slot id. Every load first goes through whenSdkReady and then wraps the
 * listener in a format-specific callback. Every failure before a request is sent reaches the
 * listener as onFailure(null).
 */
package com.adsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdkUtils;

/**
 * APS (Amazon Publisher Services) integration helper.
 */
public abstract class ApsHelper {
    /**
     * This is set only inside initialize's UI-thread task, once an app id is found, and nothing in
     * this class resets it. Every resolve*Slot call checks it first.
     */
    public static boolean initialized;

    /**
     * resolveBannerSlot fills this and loadBannerAd reads it. The other three slot fields follow
     * the same pattern for their formats.
     */
    public static String bannerSlotId;

    public static String interstitialSlotId;

    public static String rewardedSlotId;

    public static String mrecSlotId;

    /**
     * Initialize APS SDK.
     */
    public static void initialize(Activity activity) {
        // Because this task is posted to the UI thread, initialized may become true only after
        // initialize returns. A resolve*Slot call made straight afterwards can still see false.
        activity.runOnUiThread(() -> {
            String apsAppId = getAppId(activity);
            // If the aps.appid meta-data is missing, APS is never registered and initialized stays
            // false, so every resolve call returns false.
            if (TextUtils.isEmpty(apsAppId)) {
                return;
            }

            initialized = true;
            AdRegistration.getInstance(apsAppId, activity);
            // Registers MAX as the mediating network, then allows MRAID versions 1.0 to 3.0 under
            // the custom MRAID policy.
            AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
            AdRegistration.setMRAIDSupportedVersions(new String[] {
                "1.0",
                "2.0",
                "3.0"
            });
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        });
    }

    /**
     * Returns true only when APS is initialized and the meta-data slot id is non-empty. The id is
     * cached even when it is empty.
     */
    public static boolean resolveBannerSlot(Context context) {
        if (!initialized) {
            return false;
        }
        bannerSlotId = readSlotId(context, "aps.banner.slotid");
        return !TextUtils.isEmpty(bannerSlotId);
    }

    public static boolean resolveInterstitialSlot(Context context) {
        if (!initialized) {
            return false;
        }
        interstitialSlotId = readSlotId(context, "aps.interstitial.slotid");
        return !TextUtils.isEmpty(interstitialSlotId);
    }

    public static boolean resolveRewardedSlot(Context context) {
        if (!initialized) {
            return false;
        }
        rewardedSlotId = readSlotId(context, "aps.rewarded.slotid");
        return !TextUtils.isEmpty(rewardedSlotId);
    }

    public static boolean resolveMrecSlot(Context context) {
        if (!initialized) {
            return false;
        }
        mrecSlotId = readSlotId(context, "aps.mrec.slotid");
        return !TextUtils.isEmpty(mrecSlotId);
    }

    public static void loadBannerAd(Context context, AdLoadListener listener) {
        // When the SDK is not ready, the listener gets a null AdError. Listeners must therefore
        // handle a null error, which the interstitial path also sends for an unknown style.
        whenSdkReady(ready -> {
            if (!ready) {
                if (listener != null) {
                    listener.onFailure(null);
                }
                return;
            }

            // Tablets request the MAX leaderboard size and other devices the standard banner size,
            // so the bid matches the size MAX will show.
            MaxAdFormat maxAdFormat = AppLovinSdkUtils.isTablet(context) ? MaxAdFormat.LEADER : MaxAdFormat.BANNER;
            AppLovinSdkUtils.Size size = maxAdFormat.getSize();
            DTBAdSize bannerSize = new DTBAdSize(size.getWidth(), size.getHeight(), bannerSlotId);
            DTBAdRequest request = new DTBAdRequest();
            request.setSizes(bannerSize);
            request.loadAd(new ApsBannerCallback(listener));
        });
    }

    public static void loadInterstitialAd(Context context, AdLoadListener listener) {
        whenSdkReady(ready -> {
            if (!ready) {
                if (listener != null) {
                    listener.onFailure(null);
                }
                return;
            }

            // If aps.interstitial.style is missing, this throws IllegalArgumentException, and a
            // non-integer value makes parseInt throw. Either exception is raised inside the ready
            // callback, which may run later on the main handler.
            int interstitialStyle = requireInterstitialStyle(context);
            DTBAdSize interstitialSize;
            // Style 1: display interstitial, style 2: video interstitial
            if (interstitialStyle == 1) {
                interstitialSize = new DTBAdSize.DTBInterstitialAdSize(interstitialSlotId);
            } else if (interstitialStyle == 2) {
                interstitialSize = new DTBAdSize.DTBVideo(320, 480, interstitialSlotId);
            } else {
                AdLogger.logWarning("Aps interstitial type not found");
                if (listener != null) {
                    listener.onFailure(null);
                }
                return;
            }
            DTBAdRequest request = new DTBAdRequest();
            request.setSizes(interstitialSize);
            request.loadAd(new ApsInterstitialCallback(listener));
        });
    }

    public static void loadRewardedAd(Context context, AdLoadListener listener) {
        whenSdkReady(ready -> {
            if (!ready) {
                if (listener != null) {
                    listener.onFailure(null);
                }
                return;
            }

            DTBAdRequest request = new DTBAdRequest();
            // Rewarded bids always use a 320x480 video size with the cached rewarded slot id.
            request.setSizes(new DTBAdSize.DTBVideo(320, 480, rewardedSlotId));
            request.loadAd(new ApsRewardedCallback(listener));
        });
    }

    public static void loadMrecAd(Context context, AdLoadListener listener) {
        whenSdkReady(ready -> {
            if (!ready) {
                if (listener != null) {
                    listener.onFailure(null);
                }
                return;
            }

            // The MREC size comes from MAX's own format, so the bid and the mediated ad unit agree
            // on dimensions.
            AppLovinSdkUtils.Size size = MaxAdFormat.MREC.getSize();
            DTBAdSize mrecSize = new DTBAdSize(size.getWidth(), size.getHeight(), mrecSlotId);
            DTBAdRequest request = new DTBAdRequest();
            request.setSizes(mrecSize);
            request.loadAd(new ApsMrecCallback(listener));
        });
    }

    public static String getAppId(Context context) {
        Object value = AppNameProvider.readMetaData(context, "aps.appid");
        return value == null ? null : String.valueOf(value);
    }

    public static int requireInterstitialStyle(Context context) {
        int interstitialStyle = getInterstitialStyle(context);
        if (interstitialStyle == -1) {
            throw new IllegalArgumentException("aps.interstitial.style must be declared in AndroidManifest.xml");
        }
        return interstitialStyle;
    }

    public static int getInterstitialStyle(Context context) {
        Object value = AppNameProvider.readMetaData(context, "aps.interstitial.style");
        // The value is parsed through its string form, so an integer 2 becomes "2" and then 2. A
        // missing key gives -1, which requireInterstitialStyle turns into an exception.
        return value == null ? -1 : Integer.parseInt(String.valueOf(value));
    }

    public static String readSlotId(Context context, String metaDataKey) {
        Object value = AppNameProvider.readMetaData(context, metaDataKey);
        return value == null ? null : String.valueOf(value);
    }

    // Reports whether APS is initialized, checking again once after a short delay if not yet.
    public static void whenSdkReady(ReadyCallback callback) {
        if (AdRegistration.isInitialized()) {
            callback.onResult(true);
        } else {
            // There is only one retry. If APS is still uninitialized after 100 ms, the callback
            // gets false and the load fails. The callback then runs on the main handler rather
            // than the caller's thread.
            ThreadManager.getInstance().getMainHandler().postDelayed(() -> callback.onResult(AdRegistration.isInitialized()), 100);
        }
    }

    /**
     * Receives the outcome of a single APS request. onFailure may get null when the request was
     * never sent.
     */
    public interface AdLoadListener {
        void onSuccess(DTBAdResponse dtbAdResponse);

        void onFailure(AdError error);
    }

    public interface ReadyCallback {
        void onResult(boolean isReady);
    }
}
