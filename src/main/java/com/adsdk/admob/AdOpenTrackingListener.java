package com.adsdk.admob;

public abstract class AdOpenTrackingListener implements AdEventListener {

    @Override
    public void onAdOpened() {
        AdListenerHelper.notifyAdOpened(this);
    }
}
