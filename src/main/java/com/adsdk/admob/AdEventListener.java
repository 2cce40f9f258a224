/*
 * Interface through which platform ads report their lifecycle to the Ox helpers, one callback per
 * event. Load, failure, impression and click are required; show failure and close are default
 * no-ops that only full-screen and native ads override.
 */
package com.adsdk.admob;

/**
 * Internal listener through which the platform ads report their events to the Ox helpers.
 */
public interface AdEventListener {

    /**
     * In OxDirectNativeAd, size is null for native ads, responseCount and latencyMillis are -1
     * when MAX gives no waterfall, and duration is measured from the request timestamp.
     */
    void onAdLoaded(String adUnitId, String placement, long duration, String size, String networkName,
                    String waterfallName, int responseCount, long latencyMillis, String creativeId, double revenue);

    /**
     * adUnitId here may be the one the platform reports rather than the caller's own.
     */
    void onAdFailed(String adUnitId, String errorMessage, String placement, long duration);

    void onAdImpression(String adUnitId, String placement, String size, String networkName, String waterfallName,
                        int responseCount, long latencyMillis, String creativeId, double revenue);

    /**
     * Unlike impression, a click carries no latency, and placement is the show placement.
     */
    void onAdClicked(String adUnitId, String placement, String size, String networkName, String waterfallName,
                          int responseCount, String creativeId, double revenue);

    void onAdOpened();

    /**
     * Full-screen and native ads only.
     */
    default void onAdShowFailed(String adUnitId, String errorMessage, String placement, String size, String networkName,
                                String waterfallName, int responseCount, String creativeId, long duration) {
    }

    /**
     * Full-screen and native ads only.
     */
    default void onAdClosed(String adUnitId, String placement, String size, String networkName, String waterfallName,
                            int responseCount, long latencyMillis, String creativeId, double revenue, long showingDuration) {
    }
}
