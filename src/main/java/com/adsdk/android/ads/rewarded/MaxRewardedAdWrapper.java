/*
 * Wraps an AppLovin MAX rewarded ad for the shared rewarded-ad base class and reports its
 * lifecycle to mInternalAdListener. The first loadAdInternal call creates the MaxRewardedAd,
 * attaches one listener that turns SDK callbacks into listener events with waterfall details, and
 * starts loading, optionally after an Amazon APS bid. Later loads reuse that instance. showAd
 * checks network, readiness and a memory limit, resets per-show reward state, then shows after a
 * 100 ms delay. Failed loads retry with exponential backoff on the ThreadManager main handler,
 * posted with this wrapper as the token so destroyAd can cancel them.
 */
package com.adsdk.android.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.os.HandlerCompat;

import com.adsdk.admob.AdEventReporter;
import com.adsdk.admob.AdRevenueTracker;
import com.adsdk.admob.ApsHelper;
import com.adsdk.admob.AppNameProvider;
import com.adsdk.admob.OpenWrapConfig;
import com.adsdk.admob.ThreadManager;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MaxRewardedAdWrapper extends OxRewardedAdHelper {
    public MaxRewardedAd rewardedAd;
    /**
     * Ad from the latest successful load. loadAdInternal and destroyAd clear it, and
     * notifyShowFailed uses it to attach network and creative details.
     */
    public MaxAd loadedAd;
    /**
     * Stays true until loadAdInternal builds the instance and listener. destroyAd sets it back, so
     * the next load builds a fresh instance.
     */
    public boolean isFirstLoad = true;
    
    // 重试计数器
    public int retryCount = 0;
    
    // 用户是否获得奖励
    public volatile boolean userRewarded = false;
    
    // 视频开始时间戳 - 用于 15 秒检查
    public long videoStartTimestamp = 0L;

    public MaxRewardedAdWrapper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    /**
     * Destroys the SDK instance and drops the reference, so the retry lambda and the APS callbacks
     * find null and skip loading. Removing callbacks by the this token cancels only messages
     * posted with that token, which here are the backoff retries.
     */
    @Override
    public void destroyAd() {
        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
        rewardedAd = null;
        isFirstLoad = true;
        
        // 清理 Handler 中所有待处理的回调和消息
        ThreadManager.getInstance().getMainHandler().removeCallbacksAndMessages(this);
        
        // 清理引用的 loadedAd
        loadedAd = null;
        
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // Needs an instance, SDK readiness and a network. showAd checks the network first, so an
        // offline call reports "Network unavailable" rather than "Ad Not Ready".
        return rewardedAd != null && rewardedAd.isReady() && AppNameProvider.isNetworkAvailable(mActivity);
    }

    @Override
    public void loadAdInternal(final String placement) {
        super.loadAdInternal(placement);
        // Cleared so a show failure during a pending load reports no stale ad details.
        loadedAd = null;
        // Setup runs only on the first call after construction or destroyAd. Later calls skip
        // straight to loadAd on the existing instance.
        if (isFirstLoad) {
            isFirstLoad = false;

            if (rewardedAd == null) {
                rewardedAd = MaxRewardedAd.getInstance(mAdUnitId, mActivity);
                // Replays extra parameters stored through setExtraParametersForMax before this
                // instance existed.
                applyExtraParameters(rewardedAd);
            }

            rewardedAd.setListener(new MaxRewardedAdListener() {
                @Override
                public void onAdLoaded(MaxAd maxAd) {
                    // 设置 loadedAd
                    loadedAd = maxAd;
                    // 加载成功时重置重试计数
                    retryCount = 0;
                    if (mInternalAdListener != null) {
                        MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
                        String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                        // When the waterfall is missing, responseCount and latency fall back to -1
                        // and the name to null. Every callback below uses the same fallback.
                        int responseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                        long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
                        String winningNetworkName = maxAd.getNetworkName();
                        // Load duration is measured from mRequestTimestamp, with mLoadPlacement as
                        // the placement.
                        mInternalAdListener.onAdLoaded(mAdUnitId, mLoadPlacement, getDuration(mRequestTimestamp),
                                null, winningNetworkName, waterfallName, responseCount, latencyMillis,
                                maxAd.getCreativeId(), maxAd.getRevenue());
                    }
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                    if (mInternalAdListener != null) {
                        mInternalAdListener.onAdFailed(adUnitId, maxError.getMessage(), mLoadPlacement, getDuration(mRequestTimestamp));
                    }
                    // 失败重试逻辑 - 使用 ThreadManager 延迟重试(指数退避)
                    if (mReload) {
                        // Retry needs mReload. Example: first failure gives retryCount 1 and a 2 s
                        // delay, then 4, 8, 16, 32 s. From the sixth failure on, the delay stays
                        // at 64 s until onAdLoaded resets the count.
                        mIsReloadingInLoadFailed = true;
                        retryCount++;
                        // 指数退避: 2^retryCount 秒,最大 64 秒
                        int backoffSeconds = (int) Math.min(64, Math.pow(2, retryCount));
                        // The token lets destroyAd remove a pending retry. Without it, a retry
                        // could outlive the wrapper.
                        HandlerCompat.postDelayed(ThreadManager.getInstance().getMainHandler(),
                            () -> scheduleReload(mLoadPlacement), MaxRewardedAdWrapper.this,
                            TimeUnit.SECONDS.toMillis(backoffSeconds)
                        );
                    }
                }

                /**
                 * 安排重试加载
                 */
                private void scheduleReload(String placement) {
                    // Skips the reload if destroyAd ran between posting and running.
                    if (rewardedAd != null) {
                        reloadAd(placement);
                    }
                }

                @Override
                public void onAdDisplayed(MaxAd maxAd) {
                    if (mInternalAdListener != null) {
                        MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
                        String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                        int responseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                        long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
                        String winningNetworkName = maxAd.getNetworkName();
                        // Impressions carry mShowPlacement, the placement of the current show, not
                        // the load placement.
                        mInternalAdListener.onAdImpression(mAdUnitId, mShowPlacement, null, winningNetworkName,
                                waterfallName, responseCount, latencyMillis, maxAd.getCreativeId(),
                                maxAd.getRevenue());
                    }
                }

                @Override
                public void onAdHidden(MaxAd maxAd) {
                    if (mInternalAdListener != null) {
                        MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
                        String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                        int responseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                        long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;

                        // 如果未触发奖励回调,且本次展示的视频开始后已超过15秒,则补发奖励
                        if (!userRewarded && videoStartTimestamp > 0
                                && (SystemClock.uptimeMillis() - videoStartTimestamp) >= TimeUnit.SECONDS.toMillis(15)) {
                            // Fallback reward, sent before onAdClosed. It fires if onUserRewarded
                            // did not fire for this show and the video started at least 15 s
                            // earlier. Example: started at uptime 10000 ms and hidden at 26000 ms
                            // gives 16000 ≥ 15000, so a new AdReward with no label or amount is
                            // sent. A zero timestamp means the video never started after showAd
                            // reset it.
                            mInternalAdListener.onRewardEarned(new AdReward(), mAdUnitId, mShowPlacement,
                                    maxAd.getNetworkName(), waterfallName, responseCount,
                                    maxAd.getCreativeId(), maxAd.getRevenue());
                        }

                        // Show duration is measured from mShowingTimestamp.
                        mInternalAdListener.onAdClosed(mAdUnitId, mShowPlacement, null, maxAd.getNetworkName(),
                                waterfallName, responseCount, latencyMillis, maxAd.getCreativeId(),
                                maxAd.getRevenue(),
                                getDuration(mShowingTimestamp));
                    }
                }

                @Override
                public void onAdClicked(MaxAd maxAd) {
                    if (mInternalAdListener != null) {
                        MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
                        String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                        int responseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                        mInternalAdListener.onAdClicked(mAdUnitId, mShowPlacement, null, maxAd.getNetworkName(),
                                waterfallName, responseCount, maxAd.getCreativeId(), maxAd.getRevenue());
                    }
                }

                @Override
                public void onAdDisplayFailed(MaxAd maxAd, com.applovin.mediation.MaxError maxError) {
                    if (mInternalAdListener != null) {
                        MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
                        String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                        int responseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                        // Uses the SDK's ad unit id and measures duration from mRequestTimestamp.
                        mInternalAdListener.onAdShowFailed(maxAd.getAdUnitId(), maxError.getMessage(), mShowPlacement, null,
                                maxAd.getNetworkName(), waterfallName, responseCount, maxAd.getCreativeId(),
                                getDuration(mRequestTimestamp));
                    }
                    // Reloads at once with no backoff, unlike a load failure, and flags the reload
                    // as coming from a display failure.
                    if (mReload) {
                        mIsReloadingInDisplayFailed = true;
                        reloadAd(mLoadPlacement);
                    }
                }

                @Override
                public void onRewardedVideoStarted(MaxAd maxAd) {
                    // 记录视频开始时间戳
                    videoStartTimestamp = SystemClock.uptimeMillis();
                    
                    // The start time was recorded above even without a listener, so the close-time
                    // fallback still works.
                    if (mInternalAdListener != null) {
                        mInternalAdListener.onRewardedVideoStarted();
                    }
                }

                @Override
                public void onRewardedVideoCompleted(MaxAd maxAd) {
                    if (mInternalAdListener != null) {
                        mInternalAdListener.onRewardedVideoCompleted();
                    }
                }

                @Override
                public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
                    // 标记用户已获得奖励
                    userRewarded = true;
                    
                    // userRewarded was set above regardless of the listener, which suppresses the
                    // fallback reward in onAdHidden for this show.
                    if (mInternalAdListener != null) {
                        AdReward adReward = new AdReward();
                        adReward.setLabel(maxReward.getLabel());
                        adReward.setAmount(maxReward.getAmount());
                        MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
                        String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                        int responseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                        mInternalAdListener.onRewardEarned(adReward, mAdUnitId, mShowPlacement, maxAd.getNetworkName(),
                                waterfallName, responseCount, maxAd.getCreativeId(), maxAd.getRevenue());
                    }
                }
            });

            // Revenue is tracked against mShowPlacement through trackRevenue.
            rewardedAd.setRevenueListener(this::trackRevenue);

            // Test mode follows the SDK manager's debug flag.
            OpenWrapConfig.applyRewardedTestMode(rewardedAd, OxAdSdkManager.getInstance().isDebugEnabled());

            // When an APS slot resolves, the first load waits for the Amazon bid. A response or an
            // error is attached as a local extra parameter, and loading goes ahead either way. The
            // null checks cover a destroyAd that runs while the bid is pending.
            if (ApsHelper.resolveRewardedSlot(mActivity)) {
                ApsHelper.loadRewardedAd(OxAdSdkManager.getInstance().getContext(), new ApsHelper.AdLoadListener() {
                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                        if (rewardedAd != null) {
                            rewardedAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                            rewardedAd.loadAd();
                        }
                    }

                    @Override
                    public void onFailure(AdError adError) {
                        if (rewardedAd != null) {
                            if (adError != null) {
                                rewardedAd.setLocalExtraParameter("amazon_ad_error", adError);
                            }
                            rewardedAd.loadAd();
                        }
                    }
                });
            } else {
                // Without an APS slot, loading starts at once.
                rewardedAd.loadAd();
            }
        } else {
            // Later loads skip APS and listener setup.
            if (rewardedAd != null) {
                rewardedAd.loadAd();
            }
        }
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        // Applies the parameter now if an instance exists, and stores it so applyExtraParameters
        // can replay it onto an instance created after destroyAd.
        if (rewardedAd != null) {
            rewardedAd.setExtraParameter(key, value);
        }
        mMaxExtraParameterMap.put(key, value);
    }

    @Override
    public void showAd() {
        // Shows with a null placement.
        showAd(null);
    }

    @Override
    public void showAd(String placement) {
        // Offline shows are reported to both the client tracking call and onAdShowFailed, then
        // stop.
        if (!AppNameProvider.isNetworkAvailable(mActivity)) {
            clientInvokingShowAd(placement, "Network unavailable");
            notifyShowFailed(placement, "Network unavailable");
            return;
        }

        // 检查广告是否就绪
        if (!isReady()) {
            // 广告未就绪，只上报，不展示
            clientInvokingShowAd(placement, "Ad Not Ready");
        } else {
            // 检查内存是否达到上限
            if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
                // 上报广告内存受限事件
                AdEventReporter.reportMemoryLimited("rewarded", mAdUnitId, placement);
                // A memory-limited show is reported as a show failure. Reward state is left
                // untouched because nothing is shown.
                notifyShowFailed(placement, "Memory limit reached");
                return;
            }
            
            // 重置用户奖励标志和视频开始时间
            userRewarded = false;
            // Resetting before the show makes the 15 s fallback judge only this show's video start
            // and reward.
            videoStartTimestamp = 0L;
            clientInvokingShowAd(placement, null);
            super.showAd(placement);
            // The no-argument Handler posts to the calling thread's Looper. showRewardedAd checks
            // the instance again, since it may be destroyed during the 100 ms.
            new Handler().postDelayed(() -> showRewardedAd(placement), 100);
        }

    }

    /**
     * Does nothing if destroyAd ran before the delayed call.
     */
    private void showRewardedAd(String placement) {
        if (rewardedAd != null) {
            rewardedAd.showAd(placement, mActivity);
        }
    }

    /**
     * 重新加载广告
     * 
     * @param placement 广告位置
     */
    public final void reloadAd(String placement) {
        // Used by the backoff retry and the display-failure path. Unlike loadAdInternal, it keeps
        // loadedAd and skips the APS bid, loading the existing instance directly.
        if (rewardedAd != null) {
            rewardedAd.loadAd();
            super.loadAdInternal(placement);
        }
    }

    private void trackRevenue(final MaxAd ad) {
        // Uses mShowPlacement as it stands when the SDK reports revenue.
        AdRevenueTracker.trackMaxRevenue(ad, mShowPlacement);
    }

    public final void notifyShowFailed(String placement, String message) {
        // Without a listener nothing is reported. Otherwise the report carries ad details only if
        // a load has succeeded since the last clear.
        if (mInternalAdListener == null) return;

        if (loadedAd == null) {
            // 广告未加载，传递 null 参数
            mInternalAdListener.onAdShowFailed(
                    mAdUnitId,
                    message,
                    placement,
                    null, // size
                    null, // networkName
                    null, // waterfallName
                    -1,   // responseCount
                    null, // creativeId
                    getDuration(mRequestTimestamp));
        } else {
            // 广告已加载,传递广告信息
            MaxAdWaterfallInfo waterfallInfo = loadedAd.getWaterfall();
            // Same null and -1 fallbacks as the listener callbacks when the waterfall is missing.
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int responseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            mInternalAdListener.onAdShowFailed(
                    mAdUnitId,
                    message,
                    placement,
                    null, // size
                    loadedAd.getNetworkName(),
                    waterfallName, // waterfallName
                    responseCount, // responseCount
                    loadedAd.getCreativeId(),
                    getDuration(mRequestTimestamp));
        }
    }

    public void applyExtraParameters(MaxRewardedAd ad) {
        // An empty map means no parameters were stored, so nothing is applied.
        if (mMaxExtraParameterMap.isEmpty()) return;

        for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
            ad.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }
}
