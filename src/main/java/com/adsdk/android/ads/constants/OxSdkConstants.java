/*
 * Shared string constants: the preferences file name, two lookup keys, and the AdShowLimitation
 * reason tags reported when a show is refused.
 */
package com.adsdk.android.ads.constants;

public interface OxSdkConstants {

    // Shared preferences
    public static final String SHARED_PREFERENCES_FILE_NAME = "oxsdk_preferences";


    public static final String MAX_DISABLE_CACHE_PARAM_KEY = "disable_b2b_ad_unit_ids";

    public static final String META_KEY_CACHE_DISABLED_IDS = "ox.cache.disabled.ids";

    public static class AdShowLimitation {

        public final static String REMOVE_ADS_BY_PURCHASE = "Remove ads by purchasing";

        /**
         * OxInterstitialAdHelper.clientInvokingShowAd compares a limitation against this exact
         * text to decide whether to extend it.
         */
        public final static String AD_NOT_READY = "Ad Not Ready";

        public static final String NETWORK_UNAVAILABLE = "Network unavailable";

        public static final String AD_CONTAINER_NOT_FOUND = "Ad Container Not Found";
    }
}
