/*
 * Abstract listener type for native ads, adding nothing to AdEventAdapter.
 */
package com.adsdk.android.ads.nativead;

import com.adsdk.admob.AdEventAdapter;

public abstract class NativeAdListener extends AdEventAdapter {
}
