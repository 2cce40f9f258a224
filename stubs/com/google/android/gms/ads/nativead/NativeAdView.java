// Stand-in for Google Mobile Ads' NativeAdView (the real SDK is not served here).
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.StandInAd;

public class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    // The blank ad has no assets to track, so the asset views need no wiring.
    public void setHeadlineView(View view) {
    }

    public void setBodyView(View view) {
    }

    public void setCallToActionView(View view) {
    }

    public void setIconView(View view) {
    }

    public void setMediaView(MediaView view) {
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        if (isAttachedToWindow()) {
            StandInAd.post(ad::recordImpression);
        }
    }

    // The ad counts as shown once its view is on screen.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (nativeAd != null) {
            StandInAd.post(nativeAd::recordImpression);
        }
    }
}
