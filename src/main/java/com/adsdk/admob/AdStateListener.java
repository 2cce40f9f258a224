package com.adsdk.admob;

/**
 * Ad listener that extends <b>AdEventListener</b> with two further callbacks.
 */
public interface AdStateListener extends AdEventListener {
    /**
     * Called when the ad expands. onAdCollapsed is the matching callback.
     */
    void onAdExpanded();

    void onAdCollapsed();
}
