/*
 * Publisher callbacks for banners, adding empty collapse and expand hooks.
 */
package com.adsdk.android.ads.banner;

import com.adsdk.admob.AdEventAdapter;

/**
 * The callback object
 */
public abstract class BannerAdListener extends AdEventAdapter {

    public void onAdCollapsed() {

    }

    public void onAdExpanded() {

    }
}
