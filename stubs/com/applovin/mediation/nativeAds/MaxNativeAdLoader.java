// Stand-in for AppLovin MAX's MaxNativeAdLoader (the real SDK is not served here): loads a blank native ad
// into the given view and pays when the view is shown (attached to a window).
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

public class MaxNativeAdLoader {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxNativeAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd(MaxNativeAdView view) {
        handler.post(() -> {
            MaxError error = MaxError.loadFailure();
            if (error != null) {
                listener.onNativeAdLoadFailed(adUnitId, error);
                return;
            }
            MaxAd ad = new MaxAd(adUnitId, MaxAdFormat.NATIVE, null);
            if (view != null) {
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        v.removeOnAttachStateChangeListener(this);
                        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                    }
                });
            }
            listener.onNativeAdLoaded(view, ad);
        });
    }

    /**
     * Does nothing here, whereas in MAX it releases the given native ad.
     */
    public void destroy(MaxAd ad) {
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
