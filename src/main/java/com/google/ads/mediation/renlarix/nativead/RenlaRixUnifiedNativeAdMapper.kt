package com.google.ads.mediation.renlarix.nativead

import android.net.Uri
import android.view.View

import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.renlarix.sdk.RenlaRixNativeAd

/**
 * Holds mapped data from RenlaRix and passes all necessary mapped data to Admob's SDK, optionally
 * including click and impressions handling
 */
class RenlaRixUnifiedNativeAdMapper(private val nativeAd: RenlaRixNativeAd, admobNativeAdOptions: NativeAdOptions) :
    UnifiedNativeAdMapper() {
    /**
     * Read once; it chooses the media view here and filters clickable views in trackViews.
     */
    private val isMediaViewVideo: Boolean = nativeAd.hasMainVideo()
    init {
        setBody(nativeAd.getDescriptionText())
        if(nativeAd.hasTitle()) {
            setHeadline(nativeAd.getTitle())
        }
        if(nativeAd.hasCtaButtonText()) {
            setCallToAction(nativeAd.getCtaButtonText())
        }
        if(nativeAd.hasIcon()) {
            val drawable = nativeAd.getIconDrawable()
            val iconImage = nativeAd.getIconImage()
            val url = iconImage?.getUrl()

            // An icon is set only when both the drawable and its URL exist.
            if(drawable != null && url != null) {
                setIcon(RenlaRixNativeMappedImage(drawable, Uri.parse(url), 1.0))
            }
        }
        if (nativeAd.hasSponsoredText()) {
            setAdvertiser(nativeAd.getSponsoredText()) }

        val mediaView = if(isMediaViewVideo) {
            setHasVideoContent(true)
            nativeAd.getMainVideoView()
        } else {
            // The ratio is set only when width and height are both known, e.g. 1200 by 600 gives
            // 2.0.
            nativeAd.getMainImage()?.let { mainImage ->
                mainImage.getWidth()?.let { width ->
                    mainImage.getHeight()?.let { height ->
                        setMediaContentAspectRatio(width.toFloat()/height.toFloat())
                    }
                }
            }
            nativeAd.getMainImageView()
        }
        mediaView?.also {
            setMediaView(it)
        }
        // Clicks and impressions are left to the RenlaRix ad through registerViewForInteraction.
        setOverrideClickHandling(true)
        setOverrideImpressionRecording(true)
    }

    /**
     * If the ad resource is media content (such as a video) sdk do not pass the media view as a clickable element to admob (to unregister the media view from tracking clicks)
     */
    override fun trackViews(containerView: View,
                            clickableAssetViews: Map<String, View>,
                            nonClickableAssetViews: Map<String, View>) {
        val filteredAssetsMap = mutableMapOf<String, View>()
        clickableAssetViews.entries.forEach {
            // For video ads the entry keyed "3010" is left out; otherwise every clickable view is
            // kept.
            if(if(isMediaViewVideo) { it.key != "3010" } else { true }) {
                filteredAssetsMap[it.key] = it.value
            }
        }
        // Only the views are passed on; their keys are dropped.
        nativeAd.registerViewForInteraction(containerView, filteredAssetsMap.values.toList())
    }

    override fun untrackView(view: View) {
        // The given view is not used; every view registered on the ad is released.
        nativeAd.unregisterViews()
    }

}
