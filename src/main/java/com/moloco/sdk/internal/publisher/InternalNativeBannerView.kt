/*
 * A FrameLayout that drives one renderer at a time through load, show and destroy. Loads go
 * through AdLoadFactory with a 9-second timeout. Each bid makes a new renderer and destroys the
 * previous one, so only the latest renderer stays referenced. After a successful load the view is
 * shown before the caller's listener hears of it. Show events then flow from the renderer's
 * listener into adShowListener and isViewShown.
 */
package com.moloco.sdk.internal.publisher

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.services.AppLifecycleTrackerService
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.createAdInfo
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.AdError2
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Loads a native banner's bid, then shows the renderer's view in itself; the impression counts once the view is on screen.
@SuppressLint("ViewConstructor")
internal class InternalNativeBannerView(
    context: Context,
    private val adUnitId: String,
    appLifecycleTrackerService: AppLifecycleTrackerService,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    isAdLoadManuallyValidated: Boolean,
    private val externalLinkHandler: ExternalLinkHandler,
    private val createAdRenderer: (Context, CustomUserEventBuilderService, Bid, ExternalLinkHandler) -> NativeAdRenderer,
    private val createShowListener: (VastAdShowListener) -> NativeAdShowListener,
) : FrameLayout(context) {
    /**
     * Main-thread scope owned by this view; destroy cancels it, which stops any load still
     * running.
     */
    private val scope = MainScope()
    private var renderer: NativeAdRenderer? = null
    /**
     * Reset to false on every new show and set to true once the renderer reports the view as
     * shown.
     */
    private val viewShown = MutableStateFlow(false)

    var adShowListener: BannerAdShowListener? = null

    val isViewShown: StateFlow<Boolean> = viewShown

    /**
     * The factory lambda runs once per parsed bid, inside the load coroutine. It destroys the
     * previous load's renderer and keeps the new one for show() and destroy().
     */
    private val adLoad = AdLoadFactory.create(scope, 9.seconds, adUnitId, { bid ->
        renderer?.destroy()
        createAdRenderer(context, customUserEventBuilderService, bid, externalLinkHandler).also { renderer = it }
    }, emptySet())

    val isLoaded: Boolean get() = adLoad.isLoaded

    fun load(bidResponseJson: String, listener: AdLoad.Listener?) {
        adLoad.load(bidResponseJson, object : AdLoad.Listener {
            override fun onAdLoadSuccess(molocoAd: MolocoAd) {
                // show() runs before the caller's onAdLoadSuccess, so the view is already in place
                // when the caller learns of the load.
                show()
                listener?.onAdLoadSuccess(molocoAd)
            }

            override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
                listener?.onAdLoadFailed(molocoAdError)
            }
        })
    }

    private fun show() {
        // Any earlier ad view is removed first, so the layout holds at most one.
        removeAllViews()
        viewShown.value = false
        val view = renderer?.createAdView(createShowListener(showListener))
        // A null view means either no renderer or a renderer whose createAdView returns null;
        // isLoaded has already been set to true by then.
        if (view == null) {
            adShowListener?.onAdShowFailed(MolocoAdError("Moloco", adUnitId, MolocoAdError.ErrorType.AD_SHOW_ERROR, "No view for the ad's assets"))
            return
        }
        addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private val showListener = object : VastAdShowListener {
        override fun onShown() {
            viewShown.value = true
            adShowListener?.onAdShowSuccess(adUnitId.createAdInfo())
        }

        override fun onClick() {
            adShowListener?.onAdClicked(adUnitId.createAdInfo())
        }

        override fun onShowError(error: AdError2) {
            adShowListener?.onAdShowFailed(MolocoAdError("Moloco", adUnitId, MolocoAdError.ErrorType.AD_SHOW_ERROR, "$error"))
        }

        override fun onVastCompletionStatus(isCompleted: Boolean) {
            MolocoLogger.info("InternalNativeBannerView", "Video of $adUnitId completed: $isCompleted")
        }
    }

    /**
     * Cancels any load still running, then destroys the current renderer and clears the layout. A
     * later load can't run because its scope stays cancelled.
     */
    fun destroy() {
        scope.cancel()
        renderer?.destroy()
        renderer = null
        removeAllViews()
    }
}
