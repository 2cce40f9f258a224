package com.moloco.sdk.internal.publisher

import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.vastMarkupLoad
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.MainScope

// An interstitial or rewarded ad: its bid carries VAST markup.
internal class FullscreenAd(adUnitId: String) :
    InterstitialAd,
    RewardedInterstitialAd,
    AdLoad by AdLoadFactory.create(MainScope(), 9.seconds, adUnitId, { bid -> vastMarkupLoad(bid.adm) }, emptySet())
