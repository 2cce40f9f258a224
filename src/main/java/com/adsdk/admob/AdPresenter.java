package com.adsdk.admob;

import android.view.ViewGroup;

/**
 * An ad that is shown inside a container view.
 */
public interface AdPresenter {

    void showAd(ViewGroup parent);

    void hideAd();
}
