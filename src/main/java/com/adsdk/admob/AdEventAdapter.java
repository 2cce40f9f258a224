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

    public void onAdLoadFailed(String errorCode, String errorMessage) {
    }

    public void onAdDisplayFailed(String errorCode, String errorMessage) {
    }

    public void onAdOpened() {
    }
}
