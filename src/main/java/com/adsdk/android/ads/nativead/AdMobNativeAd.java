/*
 * Loads a native ad through the Google Mobile Ads AdLoader, builds a NativeAdView from the app's
 * ViewBinder layout, and shows it inside a caller's container. loadAdInternal starts a request
 * whose success callback, onNativeAdLoaded, destroys any previous ad, stores the new one with its
 * view and routes paid events to revenue tracking. The AdListener forwards clicks, closes,
 * impressions, opens and failures to the inherited internal listener. showAd works only after a
 * load has produced a view, and destroyAd releases the ad and clears both fields so isReady turns
 * false.
 */
package com.adsdk.android.ads.nativead;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.adsdk.admob.AdRevenueTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

public class AdMobNativeAd extends OxNativeAdHelper {
    /**
     * Latest loaded ad; replaced on each successful load and set to null by destroyAd, and its
     * presence alone is what isReady reports.
     */
    public NativeAd nativeAd;

    /**
     * View built for nativeAd; stays null when no ViewBinder was set at load time, so showAd then
     * reports the ad as not ready even though isReady is true.
     */
    public NativeAdView nativeAdView;

    public AdMobNativeAd(@NonNull final Activity activity,
                         @NonNull final String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public void destroyAd() {
        if (nativeAd != null) {
            // Release the SDK ad before dropping the reference; both fields are cleared even when
            // the ad was already null.
            nativeAd.destroy();
        }
        nativeAd = null;
        nativeAdView = null;
        super.destroyAd();
    }

    @Override
    public void hideAd() {
        if (nativeAdView != null) {
            // Only a view already attached to a parent is hidden; showAd later makes it visible
            // again without re-adding it.
            if (nativeAdView.getParent() != null) {
                nativeAdView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean isReady() {
        return nativeAd != null;
    }

    @Override
    public void loadAdInternal(String placement) {
        // The base call stamps mRequestTimestamp first, which the loaded and failed callbacks
        // later measure against.
        super.loadAdInternal(placement);
        AdLoader.Builder loader = new AdLoader.Builder(mActivity.getApplicationContext(),
                mAdUnitId);
        // The lambda's nativeAd is the freshly loaded ad, not the field; the field is only updated
        // inside onNativeAdLoaded.
        loader.forNativeAd(nativeAd -> onNativeAdLoaded(placement, nativeAd));
        AdLoader adLoader = loader.withAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (mInternalAdListener != null) {
                    // Reads the field, which may already be null if destroyAd ran, so the adapter
                    // class name falls back to null.
                    final ResponseInfo responseInfo = nativeAd != null ? nativeAd.getResponseInfo() : null;
                    final String adapterClassName = responseInfo != null ?
                            responseInfo.getMediationAdapterClassName() :
                            null;
                    mInternalAdListener.onAdClicked(AdMobNativeAd.this.mAdUnitId, placement, null, adapterClassName, null, 0, null, 0.0);
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (mInternalAdListener != null) {
                    final ResponseInfo responseInfo = nativeAd != null ? nativeAd.getResponseInfo() : null;
                    final String adapterClassName = responseInfo != null ?
                            responseInfo.getMediationAdapterClassName() :
                            null;
                    mInternalAdListener.onAdClosed(AdMobNativeAd.this.mAdUnitId, placement, null, adapterClassName, null, 0, 0L, null, 0.0, getDuration(mShowingTimestamp));
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if (mInternalAdListener != null) {
                    // Failures carry the SDK message and the time since mRequestTimestamp; any
                    // previously stored ad and view are left as they were.
                    mInternalAdListener.onAdFailed(AdMobNativeAd.this.mAdUnitId, loadAdError.getMessage(), placement, getDuration(mRequestTimestamp));
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                if (mInternalAdListener != null) {
                    final ResponseInfo responseInfo = nativeAd != null ? nativeAd.getResponseInfo() : null;
                    final String adapterClassName = responseInfo != null ?
                            responseInfo.getMediationAdapterClassName() :
                            null;
                    mInternalAdListener.onAdImpression(AdMobNativeAd.this.mAdUnitId, placement, null, adapterClassName, null, 0, 0L, null, 0.0);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdOpened();
                }
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();

        // Each call builds a fresh loader and sends a new request; its callbacks capture this
        // call's placement.
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void showAd(ViewGroup viewGroup) {
        showAd(viewGroup, null);
    }

    @Override
    public void showAd(ViewGroup viewGroup, String placement) {
        // The not-ready and missing-container cases are reported as limitations and nothing is
        // attached.
        if (nativeAdView == null) {
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }
        if (viewGroup == null) {
            clientInvokingShowAd(placement, "Ad Container Not Found");
            return;
        }
        clientInvokingShowAd(placement, null);
        // If the view is attached anywhere, even to another container, just undo hideAd and
        // return, so super.showAd and its showing report run only on the first attach.
        if (nativeAdView.getParent() != null) {
            if (nativeAdView.getVisibility() == View.GONE) {
                nativeAdView.setVisibility(View.VISIBLE);
            }
            return;
        }
        // Clears whatever the container held so the ad view becomes its only child.
        viewGroup.removeAllViews();
        viewGroup.addView(nativeAdView);
        nativeAdView.setVisibility(View.VISIBLE);
        super.showAd(viewGroup, placement);
    }

    private void onNativeAdLoaded(String placement, NativeAd nativeAd) {
        // Destroy the previous ad on reload so only one SDK ad stays alive; the field is qualified
        // because the parameter shadows it.
        if (AdMobNativeAd.this.nativeAd != null) {
            AdMobNativeAd.this.nativeAd.destroy();
        }
        AdMobNativeAd.this.nativeAd = nativeAd;
        // The view is built before the listener is told, so a client calling showAd from
        // onAdLoaded finds it ready.
        nativeAdView = createNativeAdView(mActivity.getApplicationContext(), nativeAd);
        AdMobNativeAd.this.nativeAd.setOnPaidEventListener(adValue -> {
            onPaidEvent(adValue);
        });
        if (mInternalAdListener != null) {
            final ResponseInfo responseInfo = nativeAd.getResponseInfo();
            final String adapterClassName = responseInfo != null ?
                    responseInfo.getMediationAdapterClassName() :
                    null;
            mInternalAdListener.onAdLoaded(mAdUnitId, placement, getDuration(mRequestTimestamp), null, adapterClassName, null, 0, 0L, null, 0.0);
        }
    }

    private void onPaidEvent(AdValue value) {
        // Falls back to "unknown" when there is no ad or no response info; the placement is
        // whatever the last showAd stored.
        final String adapterName = nativeAd != null && nativeAd.getResponseInfo() != null ?
                nativeAd.getResponseInfo().getMediationAdapterClassName() :
                "unknown";
        AdRevenueTracker.trackAdMobRevenue(mAdUnitId, "native", adapterName, value, mShowPlacement);
    }

    public final NativeAdView createNativeAdView(Context context, NativeAd nativeAd) {
        // Without a ViewBinder no view is built, and showAd will treat the ad as not ready.
        if (mViewBinder == null) return null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no root, then wrapped in a NativeAdView so the SDK can track the asset
        // views registered on it.
        View contentView = inflater.inflate(mViewBinder.getLayoutId(), null);
        NativeAdView adView = new NativeAdView(context);
        adView.addView(contentView);
        // Get the ad title view from the layout and populate it.
        TextView adTitleView = adView.findViewById(mViewBinder.getTitleId());
        // Each asset is optional: when the layout has no view for an id, that asset is skipped.
        if (adTitleView != null) {
            adTitleView.setText(nativeAd.getHeadline());
            adView.setHeadlineView(adTitleView);
        }
        // Get the ad body view from the layout and populate it.
        TextView adBodyView = adView.findViewById(mViewBinder.getBodyId());
        if (adBodyView != null) {
            adBodyView.setText(nativeAd.getBody());
            adView.setBodyView(adBodyView);
        }
        // Get the call-to-action view from the layout and populate it.
        TextView adCallToActionButton = adView.findViewById(mViewBinder.getActionId());
        if (adCallToActionButton != null) {
            adCallToActionButton.setText(nativeAd.getCallToAction());
            adView.setCallToActionView(adCallToActionButton);
        }
        ImageView adImage = adView.findViewById(mViewBinder.getIconId());
        if (adImage != null) {
            // The icon view is registered even when the ad has no icon; it then keeps whatever
            // image the layout gave it.
            if (nativeAd.getIcon() != null) {
                adImage.setImageDrawable(nativeAd.getIcon().getDrawable());
            }
            adView.setIconView(adImage);
        }
        // The media placeholder may be any view; wrapInMediaView supplies a MediaView when it is
        // not one.
        MediaView mediaView = wrapInMediaView(adView.findViewById(mViewBinder.getMediaId()));
        if (mediaView != null) {
            adView.setMediaView(mediaView);
        }
        // Bound last, after every asset view has been registered on adView.
        adView.setNativeAd(nativeAd);
        return adView;
    }

    // A placeholder that is not a MediaView is hidden and a MediaView is inserted right after it.
    public static MediaView wrapInMediaView(View view) {
        if (view == null) {
            return null;
        }
        if (view instanceof MediaView) {
            return (MediaView) view;
        }
        Context ctx = view.getContext();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        MediaView mediaView = new MediaView(ctx.getApplicationContext());
        ViewGroup group = (ViewGroup) view.getParent();
        int index = group.indexOfChild(view);

        // INVISIBLE rather than GONE, so the placeholder keeps its space in the layout.
        view.setVisibility(View.INVISIBLE);

        // Example: a placeholder at index 2 puts the MediaView at index 3, with the placeholder's
        // layout params.
        group.addView(mediaView, index + 1, lp);
        return mediaView;
    }
}
