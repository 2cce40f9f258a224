/*
 * App-side interstitial callbacks; extends AdEventAdapter without adding members.
 */
package com.adsdk.android.ads.interstitial;

import com.adsdk.admob.AdEventAdapter;

public abstract class InterstitialAdListener extends AdEventAdapter {

}
