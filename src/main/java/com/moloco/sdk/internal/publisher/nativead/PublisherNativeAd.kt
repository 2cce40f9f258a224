/*
 * Wraps a native ad for mediation: loading goes through an AdLoad that calls back into this object
 * for each Bid, which clears earlier state and builds a fresh renderer, event listener and bid
 * details. Asset getters read the current renderer's native ad data, so they return null until a
 * renderer exists. The video view is built on first access from the video asset's VAST XML and
 * then cached until reset. Clicks pass an asset id to the renderer and are reported only when the
 * renderer handles them.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.content.Context
import android.view.View
import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.ortb.model.BidMetadata
import com.moloco.sdk.internal.publisher.AdEventListener
import com.moloco.sdk.internal.publisher.IconInfo
import com.moloco.sdk.internal.publisher.NativeAdEventListener
import com.moloco.sdk.internal.publisher.AdLoadFactory
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.buildCallToActionItem
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.buildAssetFiveItem
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.buildTitleItem
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.buildAssetSixItem
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.buildIconItem
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.buildMainImageItem
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.buildRatingItem
import com.moloco.sdk.internal.services.AppLifecycleTrackerService
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements
import com.moloco.sdk.publisher.createAdInfo
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdRendererFactory
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad as XenossAdLoad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeAdAsset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAdFactory
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

internal class PublisherNativeAd(
    private val context: Context,
    private val appLifecycleTrackerService: AppLifecycleTrackerService,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val audioService: AudioService,
    private val adUnitId: String,
    private val viewVisibilityTracker: ViewVisibilityTracker,
    private val externalLinkHandler: ExternalLinkHandler,
    private val persistentHttpRequest: PersistentHttpRequest,
    override val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements,
) : NativeAdForMediation {

    /**
     * Told of impressions and handled clicks; cleared by destroy, not by reset, so it survives a
     * reload.
     */
    override var interactionListener: NativeAdForMediation.InteractionListener? = null

    /**
     * Created together with vastAd in the video getter and released together in releaseVideoView.
     */
    private var videoView: NativeAdVideoView? = null
    private var vastAd: VastAd? = null
    /**
     * Lives as long as this object and drives adLoad; only destroy cancels it.
     */
    private val mainScope = MainScope()
    /**
     * Per-bid scope for the renderer, replaced on every recreateXenossNativeAd and cancelled in
     * reset so the previous renderer's coroutines stop.
     */
    private var scope: CoroutineScope? = null
    private var adRenderer: NativeAdRenderer? = null
    private var eventListener: AdEventListener? = null
    private var bidMetadata: BidMetadata? = null
    private var iconInfo: IconInfo? = null

    /**
     * The function reference lets adLoad ask this object for a new renderer per Bid; click actions
     * are built from the same requirements that the event listener later receives.
     */
    private val adLoad: AdLoad = AdLoadFactory.create(
        scope = mainScope,
        loadTimeout = LOAD_TIMEOUT,
        adUnitId = adUnitId,
        xenossAdFactory = ::recreateXenossNativeAd,
        clickActions = buildClickActions(nativeAdOrtbRequestRequirements),
    )

    override fun handleMainImageClick() {
        notifyClick(1)
    }

    override fun handleIconClick() {
        notifyClick(0)
    }

    private fun handleVideoViewClick() {
        notifyClick(3)
    }

    /**
     * Calls are safe before load: with no renderer or listeners each step is skipped by the
     * null-safe calls.
     */
    override fun handleImpression() {
        adRenderer?.onShown()
        interactionListener?.onImpressionHandled()
        eventListener?.onAdShowSuccess(adUnitId.createAdInfo())
    }

    override fun handleGeneralAdClick() {
        notifyClick(null)
    }

    /**
     * Each getter rebuilds its item with an empty builder on every read rather than caching the
     * value.
     */
    override val title: String?
        get() = adRenderer?.nativeAdData?.buildTitleItem {}?.text

    override val sponsorText: String?
        get() = adRenderer?.nativeAdData?.buildAssetFiveItem {}?.text

    override val callToActionText: String?
        get() = adRenderer?.nativeAdData?.buildCallToActionItem {}?.text

    override val iconUri: String?
        get() = adRenderer?.nativeAdData?.buildIconItem {}?.uri

    override val rating: Float?
        get() = adRenderer?.nativeAdData?.buildRatingItem {}?.ratingValue

    override val description: String?
        get() = adRenderer?.nativeAdData?.buildAssetSixItem {}?.text

    override val mainImageUri: String?
        get() = adRenderer?.nativeAdData?.buildMainImageItem {}?.uri

    override val video: View?
        get() {
            // Returning the cached view keeps repeated reads from creating and starting a second
            // VastAd.
            videoView?.let { return it }

            // Asset 3 carries the video creative
            val vastData = (adRenderer?.nativeAdData?.assets?.get(3) as? NativeAdAsset.Video)?.vastXml ?: return null

            // The mute argument is the inverse of isAudioEnabled, so enabled audio passes false;
            // the ad is started right after creation.
            val vast = VastAdFactory.create(
                vastData,
                externalLinkHandler,
                context,
                customUserEventBuilderService,
                !audioService.isAudioEnabled(),
                false,
                0,
                0,
                0,
                false,
                false,
            ).also {
                vastAd = it
                it.start()
            }

            videoView = NativeAdVideoView(
                context = context,
                vastAd = vast,
                viewVisibilityTracker = viewVisibilityTracker,
                onClick = ::handleVideoViewClick,
            )
            return videoView
        }

    /**
     * Delegates to adLoad's property, so the value always reflects adLoad's state.
     */
    override val isLoaded: Boolean by adLoad::isLoaded

    override fun load(bidResponseJson: String, listener: AdLoad.Listener?) = adLoad.load(bidResponseJson, listener)

    /**
     * mainScope is cancelled first so adLoad work stops before reset clears the per-bid state it
     * would use.
     */
    override fun destroy() {
        mainScope.cancel()
        reset()
        interactionListener = null
    }

    /**
     * Before load adRenderer is null, so the comparison is null == true, which is false, and
     * nothing is reported; the same holds when handleClick returns false.
     */
    private fun notifyClick(assetId: Int?) {
        if (adRenderer?.handleClick(assetId) == true) {
            interactionListener?.onGeneralClickHandled()
            eventListener?.onAdClicked(adUnitId.createAdInfo())
        }
    }

    /**
     * Clearing bidMetadata and iconInfo also affects any listener still holding the lambdas below,
     * since they read these fields on each call.
     */
    private fun reset() {
        releaseVideoView()
        scope?.cancel()
        scope = null
        adRenderer = null
        eventListener = null
        bidMetadata = null
        iconInfo = null
    }

    private fun releaseVideoView() {
        videoView?.release()
        videoView = null
        vastAd?.destroy()
        vastAd = null
    }

    /**
     * reset runs first so the previous bid's video, scope and listener are released before new
     * ones replace them.
     */
    private fun recreateXenossNativeAd(bid: Bid): XenossAdLoad {
        reset()

        scope = MainScope()
        // scope was assigned just above, so the non-null assertion cannot fail here.
        adRenderer = AdRendererFactory.create(
            context = context,
            adm = bid.adm,
            scope = scope!!,
            externalLinkHandler = externalLinkHandler,
            persistentHttpService = persistentHttpRequest,
        )
        bidMetadata = bid.ext?.bidMetadata
        // iconInfo stays null when the bid has no icon URL, even if icon metadata is present.
        iconInfo = bid.iconUrl?.let { IconInfo(it, bid.iconMetadata) }
        // The lambdas read bidMetadata and iconInfo at call time, so later changes or a reset are
        // seen by this listener.
        eventListener = NativeAdEventListener(
            null,
            appLifecycleTrackerService,
            customUserEventBuilderService,
            { bidMetadata },
            { iconInfo },
            buildClickActions(nativeAdOrtbRequestRequirements),
        )
        // The renderer itself is returned as the load handle that adLoad uses.
        return adRenderer!!
    }

    companion object {
        /**
         * Nine-second limit handed to adLoad for each load.
         */
        private val LOAD_TIMEOUT = 9.seconds
    }
}
