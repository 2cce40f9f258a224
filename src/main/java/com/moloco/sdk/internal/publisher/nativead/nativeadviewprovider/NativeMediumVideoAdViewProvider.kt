/*
 * Builds a medium native ad view that plays a VAST video next to a title, icon, call-to-action,
 * and an optional description and rating. createNativeAdView needs all three required items and a
 * video entry. It then tears down any earlier ad, creates a VastAd, forwards its states to the
 * caller's callbacks, starts playback and wraps a Compose template in a View. The VastAd and its
 * coroutine scope are the only shared state; destroy releases both, so the provider keeps at most
 * one video ad at a time.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.content.Context
import android.view.View
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeMediumVideo
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeVideoData
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.AdError2
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.NativeAdErrorType
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeAdAsset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeAdData
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAdState
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAdFactory
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class NativeMediumVideoAdViewProvider(private val externalLinkHandler: ExternalLinkHandler) : NativeAdViewProvider {

    /**
     * Held so destroy can release the current video ad; it is replaced only once every asset
     * lookup has succeeded.
     */
    private var vastAd: VastAd? = null
    /**
     * Runs the state collection for vastAd; cancelling it stops a discarded ad from invoking the
     * caller's callbacks.
     */
    private var scope: CoroutineScope? = null

    override fun createNativeAdView(
        context: Context,
        customUserEventBuilderService: CustomUserEventBuilderService,
        assets: NativeAdData,
        onAssetClick: (assetIndex: Int?) -> Unit,
        onVastCompletionStatus: (isCompleted: Boolean) -> Unit,
        privacyEnabled: Boolean,
        viewVisibilityTracker: ViewVisibilityTracker,
        onPrivacyClick: () -> Unit,
        onError: (AdError2, Int) -> Unit,
    ): View? {

        // A missing title, icon or call-to-action returns null before anything is torn down or
        // created.
        val title = assets.buildTitleItem(onAssetClick) ?: return null
        val icon = assets.buildIconItem(onAssetClick) ?: return null
        val cta = assets.buildCallToActionItem(onAssetClick) ?: return null

        // the video asset is expected at index 3
        val vastAsset = assets.assets[3] as NativeAdAsset.Video?
        if (vastAsset == null) {
            // A null entry also yields no view; the nullable cast lets a null slot through without
            // throwing.
            return null
        }

        // Reached only after every required asset is found, so an early null return leaves the
        // earlier ad and its scope alive.
        destroy() // clean up before loading another ad

        val scope = MainScope()
        this.scope = scope

        val vastAd = VastAdFactory.create(
            vastAsset.vastXml,
            externalLinkHandler,
            context,
            customUserEventBuilderService,
            true,
            false,
            0,
            0,
            0,
            false,
            false,
        )
        this.vastAd = vastAd

        // MainScope uses the main dispatcher, so the error and completion callbacks run on the
        // main thread; any other state is ignored.
        vastAd.state.onEach { state ->
            when (state) {
                // 3 is the index of the video asset
                is VastAdState.Error -> onError(NativeAdErrorType.NATIVE_AD_MEDIUM_VIEW_VAST_ASSET_LOAD_ERROR, 3)
                VastAdState.NotCompleted -> onVastCompletionStatus(false)
                VastAdState.Completed -> onVastCompletionStatus(true)
                else -> {}
            }
        }.launchIn(scope)

        // Playback starts only after the state collector has been attached to the scope.
        vastAd.start()

        return createComposeView(
            context = context,
        ) { modifier ->
            NativeMediumVideo(
                modifier = modifier,
                data = NativeVideoData(
                    video = NativeVideoData.VideoModel(
                        vastAdViewModel = vastAd.viewModel,
                        onClick = vastAsset.buildTemplateClickAction(onAssetClick),
                    ),
                    title = title,
                    description = assets.buildAssetFiveItem(onAssetClick),
                    icon = icon,
                    rating = assets.buildRatingItem(onAssetClick),
                    cta = cta,
                    onSecondaryClick = privacyClickIfEnabled(privacyEnabled, onPrivacyClick),
                    onAdClick = buildNullClickAction(onAssetClick),
                ),
                viewVisibilityTracker = viewVisibilityTracker,
            )
        }
    }

    /**
     * Each field is nulled after it is released, so a second call does nothing.
     */
    override fun destroy() {
        vastAd?.destroy()
        vastAd = null
        scope?.cancel()
        scope = null
    }
}
