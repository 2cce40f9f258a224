/*
 * Manages a bottom-anchored banner: startLoading creates the mediated banner helper and an ad
 * container in the activity's root layout, then loads it and starts auto-refresh, while show and
 * hide switch it on and off. Until a mediated banner has been displayed once, a fixed-size
 * fallback banner from SNebulaAds stands in whenever the mediated one is not ready or fails to
 * load or display, and each successful load hides the fallback again. mShouldShowBanner records
 * whether the caller wants a banner, and mAdViewShowPending carries a show request made before
 * startLoading so it can be applied once the helper exists.
 */
package com.teltano.ad;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.adsdk.android.ads.banner.BannerAdListener;
import com.adsdk.android.ads.banner.OxBannerAdHelper;
import com.applovin.mediation.MaxAdFormat;
import com.snebula.ads.SNebulaAds;
import com.teltano.sugar.SugarActivity;
import com.teltano.sugar.Utils;

public class OxBanner extends BannerAdListener {
    private OxAdProvider mProvider;
    private OxBannerAdHelper mBannerAdHelper;
    private View mEmbedBanner;
    /**
     * Set when show() runs before startLoading has created the helper; startLoading then replays
     * it as show(), and otherwise calls hide().
     */
    private boolean mAdViewShowPending = false;
    private boolean mShouldShowBanner = false;
    private int mBannerLoadedCount = 0;
    /**
     * Counts onAdDisplayed calls; once this is non-zero the fallback banner is never shown again.
     */
    private int mBannerDisplayCount = 0;

    private LinearLayout mAdContainer;

    OxBanner(OxAdProvider provider) {
        mProvider = provider;
    }

    private static void debug(String s) {
    }

    /**
     * True only until the first mediated display, so the fallback fills the gap only before any
     * real banner has appeared.
     */
    private boolean canShowEmbedBanner() {
        return mBannerDisplayCount == 0;
    }

    /**
     * Returns without creating anything if the fallback already exists, there is no activity or
     * root layout, or SNebulaAds returns null; after a null result the next showEmbedBanner call
     * tries again.
     */
    private void createEmbedBanner() {
        if (mEmbedBanner != null) {
            debug("embed banner already created");
            return;
        }

        SugarActivity activity = getActivity();
        if (activity == null) {
            debug("activity is null");
            return;
        }
        ViewGroup rootLayout = activity.getRootLayout();
        if (rootLayout == null) {
            debug("can not find root view");
            return;
        }
        mEmbedBanner = SNebulaAds.createBanner(activity);
        if (mEmbedBanner == null) {
            return;
        }
        // Fixed 320x50 dp size, placed 5 dp plus the configured bottom offset above the bottom
        // edge.
        int width = (int) Utils.dp2px(activity, 320);
        int height = (int) Utils.dp2px(activity, 50);
        int margin = (int) Utils.dp2px(activity, 5);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.bottomMargin = margin + getBottomMarginInPixels();
        rootLayout.addView(mEmbedBanner, layoutParams);
        // Added hidden; only showEmbedBanner makes it visible.
        mEmbedBanner.setVisibility(View.INVISIBLE);
    }

    private SugarActivity getActivity() {
        return mProvider.getActivity();
    }

    /**
     * Reads the "bottom" config value in dp and converts it, e.g. 10 dp at density 2.0 gives 20
     * px.
     */
    private int getBottomMarginInPixels() {
        int dp = mProvider.getConfig().getInt("bottom");
        return (int) Utils.dp2px(getActivity(), dp);
    }

    private int getHeightPixels() {
        SugarActivity activity = getActivity();
        int dp = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
        debug("adaptive banner height:" + dp);
        return (int) Utils.dp2px(activity, dp);
    }

    private void hideEmbedBanner() {
        if (mEmbedBanner != null) {
            mEmbedBanner.setVisibility(View.INVISIBLE);
        }
    }

    public String getAdDebugInfo() {
        return "Banner Loaded:" + String.valueOf(mBannerLoadedCount) + "\n"
                + "Banner Display:" + String.valueOf(mBannerDisplayCount) + "\n";
    }

    /**
     * Total vertical space taken at the bottom: the adaptive banner height plus the configured
     * bottom margin, both in pixels.
     */
    public int getHeight() {
        return getHeightPixels() + getBottomMarginInPixels();
    }

    public void hide() {
        debug("hide");
        mShouldShowBanner = false;
        if (mBannerAdHelper != null) {
            mBannerAdHelper.hideAd();
        }
        hideEmbedBanner();
        // hide before loaded
        mAdViewShowPending = false;
    }

    public boolean isShowing() {
        return mShouldShowBanner;
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
    }

    @Override
    public void onAdCollapsed() {
    }

    @Override
    public void onAdDisplayFailed(String adUnitId, String errorMessage) {
        // show embed banner when failed
        if (mShouldShowBanner && canShowEmbedBanner()) {
            showEmbedBanner();
        }
    }

    @Override
    public void onAdDisplayed() {
        debug("onAdDisplayed");
        mBannerDisplayCount++;
    }

    @Override
    public void onAdExpanded() {
    }

    @Override
    public void onAdLoadFailed(String adUnitId, String errorMessage) {
        // show embed banner if not loaded yet
        if (mShouldShowBanner && canShowEmbedBanner()) {
            showEmbedBanner();
        }
    }

    @Override
    public void onAdLoaded() {
        debug("onAdLoaded");
        mBannerLoadedCount++;

        // hide embed banner after the banner loaded
        hideEmbedBanner();
    }

    private void showEmbedBanner() {
        if (mEmbedBanner == null) {
            createEmbedBanner();
        }
        if (mEmbedBanner != null) {
            mEmbedBanner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the mediated banner if the helper exists, or defers the request until startLoading;
     * either way the fallback is shown while the mediated ad is not ready and no mediated banner
     * has ever displayed.
     */
    public void show() {
        debug("show");
        mShouldShowBanner = true;

        if (mBannerAdHelper != null) {
            mBannerAdHelper.showAd(mAdContainer, "banner_placement");
            mAdViewShowPending = false;
        } else {
            mAdViewShowPending = true;
        }

        if ((mBannerAdHelper == null || !mBannerAdHelper.isReady()) && canShowEmbedBanner()) {
            showEmbedBanner();
        }
    }

    /**
     * Runs its setup only once, because later calls return as soon as the helper is set; a missing
     * unit id or root layout returns before the helper is set, so a later call can try again.
     */
    void startLoading() {
        debug("startLoading");
        if (mBannerAdHelper != null) {
            debug("already started");
            return;
        }

        String unitId = mProvider.getBannerId();
        if (TextUtils.isEmpty(unitId)) {
            debug("missing unit id");
            return;
        }

        SugarActivity activity = getActivity();
        ViewGroup rootLayout = activity.getRootLayout();
        if (rootLayout == null) {
            debug("can not find root view");
            return;
        }
        OxBannerAdHelper bannerAd = OxBannerAdHelper.createAd(activity, unitId);
        mBannerAdHelper = bannerAd;
        bannerAd.setAdListener(this);

        // The container spans the full width, takes the adaptive banner height and is raised by
        // the configured bottom margin.
        bannerAd.setAdaptive(true);
        int heightPx = getHeightPixels();
        FrameLayout.LayoutParams adContainerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx);
        adContainerLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        adContainerLayoutParams.bottomMargin = getBottomMarginInPixels();
        LinearLayout linearLayout = new LinearLayout(activity);
        mAdContainer = linearLayout;
        rootLayout.addView(linearLayout, adContainerLayoutParams);

        bannerAd.loadAd();
        bannerAd.startAutoRefresh();

        // Applies the visibility requested before loading started; calling hide() here also clears
        // mShouldShowBanner.
        if (mAdViewShowPending) {
            show();
        } else {
            hide();
        }
    }
}
