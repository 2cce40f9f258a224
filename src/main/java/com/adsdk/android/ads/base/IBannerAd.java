/*
 * Banner ad contract on top of AdPresenter: shows into a ViewGroup, optionally with a placement,
 * hides, and starts or stops auto refresh.
 */
package com.adsdk.android.ads.base;

import android.view.ViewGroup;

import com.adsdk.admob.AdPresenter;

public interface IBannerAd extends AdPresenter {

    @Override
    public void showAd(ViewGroup parent);

    public void showAd(ViewGroup parent, String placement);

    @Override
    public void hideAd();

    public void startAutoRefresh();

    public void stopAutoRefresh();

}
