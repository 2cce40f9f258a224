/*
 * No-op default bodies for ad display, click, close, load, open and failure callbacks, so
 * subclasses override only the events they need.
 */
package com.adsdk.admob;

public abstract class AdEventAdapter {

    public void onAdDisplayed() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdLoadFailed(String adUnitId, String errorMessage) {
    }

    public void onAdDisplayFailed(String adUnitId, String errorMessage) {
    }

    public void onAdOpened() {
    }
}
