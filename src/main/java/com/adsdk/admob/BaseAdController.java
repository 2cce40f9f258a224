/*
 * Holds the shared state and load flow for ad controllers. loadAd refreshes attribution through
 * KeywordManager and then calls the subclass's loadAdInternal. It does so at once if the SDK is
 * initialized, otherwise only after initialization completes. appendLimitation and
 * clientInvokingShowAd share mLastShowFailedTimestamp to report the time elapsed since the
 * previous failed show.
 */
package com.adsdk.admob;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OxAdSdkManager;

import java.util.HashMap;

public abstract class BaseAdController {
    protected Activity mActivity;
    protected String mAdStatus = "Ad is idle";
    protected String mAdUnitId;
    protected String mCreativeId;
    protected String mShowPlacement;
    protected String mLoadPlacement;
    protected String mNetworkName;
    /**
     * Zero means no failed show has been recorded since the last show without a limitation.
     * appendLimitation sets it, and clientInvokingShowAd clears it when the limitation is null.
     */
    protected long mLastShowFailedTimestamp = 0;
    protected long mRequestTimestamp;
    protected boolean mDisplayCalled;
    protected long mShowingTimestamp;
    protected final HashMap<String, String> mMaxExtraParameterMap = new HashMap<>(2);

    public BaseAdController(Activity activity, String adUnitId) {
        mActivity = activity;
        mAdUnitId = adUnitId;
    }

    public abstract boolean isReady();

    public String appendLimitation(String showPlacement) {
        if (showPlacement == null) {
            return null;
        }

        // For example, placement "menu" with the default status and a previous failure 3000 ms
        // earlier gives "menu, Reason: Ad is idle, Failed interval: 3000". The very first failure
        // omits the interval.
        showPlacement += ", Reason: " + mAdStatus;

        long currentTimestamp = System.currentTimeMillis();
        if (mLastShowFailedTimestamp != 0) {
            long intervalMillis = currentTimestamp - mLastShowFailedTimestamp;
            showPlacement += ", Failed interval: " + intervalMillis;
        }

        mLastShowFailedTimestamp = currentTimestamp;
        return showPlacement;
    }

    /**
     * Called when the client invokes showAd.
     *
     * @param placement Placement of the ad.
     * @param limitation Limitation that kept the ad from showing, or null if there was none.
     */
    public void clientInvokingShowAd(String placement, String limitation) {
        if (limitation == null) {
            // No error: reset the failed-show interval.
            mLastShowFailedTimestamp = 0;
        }
    }

    public long getDuration(long previousTimestamp) {
        long currentTimestamp = System.currentTimeMillis();
        return currentTimestamp - previousTimestamp;
    }

    public void loadAd() {
        loadAd(null);
    }

    private void invokeLoadAd(String placement) {
        loadAdInternal(placement);
    }

    public void loadAd(String placement) {
        KeywordManager.getInstance().refreshAttribution();
        if (OxAdSdkManager.getInstance().isSdkInitialized()) {
            loadAdInternal(placement);
        } else {
            // The placement is captured in the lambda, so the deferred load uses the same
            // placement once initialization completes.
            OxAdSdkManager.getInstance().initialize(mActivity, () -> invokeLoadAd(placement));
        }
    }

    public abstract void loadAdInternal(String placement);

    public void setExtraParametersForMax(@NonNull String key, @Nullable String value) {}
}
