package com.adsdk.admob;

public interface AdLifecycleCallback extends AdEventListener {
    void load();

    void show();
}
