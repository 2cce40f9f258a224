/*
 * Provides a native banner view that holds an internal banner view filling its whole area and
 * hands loading, show state and destruction to it. The internal view gets two factories. One
 * builds a native renderer from each bid's markup, using the view provider, visibility tracker and
 * persistent request passed in. The other wraps the show listener. Touch events are reported to a
 * touch-detection utility before normal dispatch.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup
import com.moloco.sdk.internal.publisher.InternalNativeBannerView
import com.moloco.sdk.internal.services.AppLifecycleTrackerService
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements.Requirements
import com.moloco.sdk.publisher.NativeBanner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.createNativeAdRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import kotlinx.coroutines.flow.StateFlow

@SuppressLint("ViewConstructor")
internal class NativeBannerAdView(
    context: Context,
    appLifecycleTrackerService: AppLifecycleTrackerService,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
    isAdLoadManuallyValidated: Boolean,
    nativeParams: NativeParams,
    viewVisibilityTracker: ViewVisibilityTracker,
    externalLinkHandler: ExternalLinkHandler,
    persistentHttpRequest: PersistentHttpRequest
) : NativeBanner(context) {

    /**
     * The lambda parameters hide the constructor's context and externalLinkHandler, so the
     * renderer receives the values that InternalNativeBannerView supplies when it calls the
     * factory.
     */
    private val adView = InternalNativeBannerView(
        context = context,
        adUnitId = adUnitId,
        appLifecycleTrackerService = appLifecycleTrackerService,
        customUserEventBuilderService = customUserEventBuilderService,
        isAdLoadManuallyValidated = isAdLoadManuallyValidated,
        externalLinkHandler = externalLinkHandler,
        createAdRenderer = { context,
            userEventService,
            bid,
            externalLinkHandler ->
            createNativeAdRenderer(
                context = context,
                customUserEventBuilderService = userEventService,
                adMarkup = bid.adm,
                adViewProvider = nativeParams.nativeAdViewProvider,
                viewVisibilityTracker = viewVisibilityTracker,
                externalLinkHandler = externalLinkHandler,
                persistentHttpRequest = persistentHttpRequest
            )
        },
        createShowListener = ::createNativeBannerAdShowListener
    ).also {
        // The internal view is attached during construction, so it exists before any load, and it
        // matches the parent on both axes so it fills this banner.
        addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * This value is read once from the params at construction and never changes afterwards.
     */
    override val nativeAdOrtbRequestRequirements: Requirements = nativeParams.nativeAdOrtbRequestRequirements

    /**
     * The property is delegated, so each read and write goes straight to the internal view's
     * property, and the listener set here is the one that view uses.
     */
    override var adShowListener: BannerAdShowListener? by adView::adShowListener

    /**
     * This value, like isViewShown below, shows the internal view's current state on every read
     * rather than a copy.
     */
    override val isLoaded: Boolean by adView::isLoaded

    override fun load(bidResponseJson: String, adLoadListener: AdLoad.Listener?) {
        adView.load(bidResponseJson, adLoadListener)
    }

    override val isViewShown: StateFlow<Boolean> by adView::isViewShown

    /**
     * The internal view is destroyed first and then removed from this layout.
     */
    override fun destroy() {
        adView.destroy()
        removeView(adView)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The touch is passed to the tracking utility together with this view, then dispatched
        // normally, and the normal result is returned unchanged.
        DetectTouchUtils.viewOnTouch("com.moloco", this, ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Never taken; the view always measures normally.
        if (false) {
            setMeasuredDimension(0, 0)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * Groups the values the caller supplies: the view provider used to build each renderer and the
     * requirements exposed as nativeAdOrtbRequestRequirements.
     */
    class NativeParams(
        val nativeAdViewProvider: NativeAdViewProvider,
        val externalLinkHandler: ExternalLinkHandler,
        val nativeAdOrtbRequestRequirements: Requirements
    )
}
