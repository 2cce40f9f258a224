/*
 * Extends the ad event listener contract with notifications for an ad expanding and collapsing.
 */
package com.adsdk.admob;

public interface AdLifecycleCallback extends AdEventListener {
    void onAdExpanded();

    void onAdCollapsed();
}
