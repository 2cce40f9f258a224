/*
 * Loads Moloco interstitial, rewarded and native ads for AppLovin MAX from the bid response MAX's
 * auction sent. Each load method first stores the bid response in bidResponses under the ad unit
 * id, then asks Moloco to create the ad with a closure object holding the MAX listener. loadBid,
 * reached through FullscreenAdAdapter.load or NativeAdAdapter.loadAndShow, removes that stored bid
 * and loads the ad with it. prepareMaxNativeAdBuilder and MolocoMaxNativeAd give a Moloco native
 * ad its MAX form. Moloco error types map to MAX errors in the companion.
 */
package com.applovin.mediation.adapters

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import coil.load
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.moloco.MolocoMediationAdapterCreateFullscreenAdLoadListenerClosure
import com.applovin.mediation.adapters.moloco.MolocoMediationAdapterCreateNativeAdLoadListenerClosure
import com.applovin.mediation.adapters.moloco.MolocoMediationAdapterLoadInterstitialAdClosure
import com.applovin.mediation.adapters.moloco.MolocoMediationAdapterLoadNativeAdClosure
import com.applovin.mediation.adapters.moloco.MolocoMediationAdapterLoadRewardedAdClosure
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.sdk.AppLovinSdk
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAdForMediation
import java.util.concurrent.ConcurrentHashMap

/**
 * AppLovin MAX's adapter for Moloco: MAX creates it and asks it to load ads with the bid response its auction won.
 * [officialMode]: loaded as MAX's own Moloco network (a bid token goes with each load), else as a custom network.
 */
class MolocoMediationAdapter @JvmOverloads constructor(sdk: AppLovinSdk, internal val officialMode: Boolean = true) {
    /**
     * loadBid reads the tag and MAX's verbose logging setting for its log line.
     */
    internal val logger = Logger("MolocoMediationAdapter", sdk.settings.isVerboseLoggingEnabled)
    /**
     * Bid responses waiting for their load, keyed by ad unit id. The map is concurrent, so takeBid
     * and loadBid may run on different threads.
     */
    private val bidResponses = ConcurrentHashMap<String, String>()
    internal val fullscreenAdAdapter = FullscreenAdAdapter()
    internal val nativeAdAdapter = NativeAdAdapter()

    fun loadInterstitialAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxInterstitialAdapterListener) {
        val adUnitId = takeBid(parameters)
        Moloco.createInterstitial(adUnitId, MolocoMediationAdapterLoadInterstitialAdClosure(listener, this, adUnitId, AdFormatType.INTERSTITIAL, activity))
    }

    fun loadRewardedAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxRewardedAdapterListener) {
        val adUnitId = takeBid(parameters)
        Moloco.createRewardedInterstitial(adUnitId, MolocoMediationAdapterLoadRewardedAdClosure(listener, this, adUnitId, AdFormatType.REWARDED, activity))
    }

    // A "template" server parameter naming a small template asks for no media view.
    fun loadNativeAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxNativeAdAdapterListener) {
        val adUnitId = takeBid(parameters)
        // This is a case-sensitive substring test. A missing template reads as empty and so gives
        // MEDIUM.
        val template = if (parameters.serverParameters.getString("template").orEmpty().contains("small")) NativeAdTemplate.SMALL else NativeAdTemplate.MEDIUM
        Moloco.createNativeAd(activity, adUnitId, MolocoMediationAdapterLoadNativeAdClosure(listener, this, adUnitId, AdFormatType.NATIVE, activity, template))
    }

    /**
     * Stores the bid, or an empty string when MAX sent none, under the placement id and returns
     * that id. A second call for the same id before loadBid replaces the first bid.
     */
    private fun takeBid(parameters: MaxAdapterResponseParameters): String =
        parameters.thirdPartyAdPlacementId.also { bidResponses[it] = parameters.bidResponse.orEmpty() }

    internal fun createFullscreenAdLoadListener(adFormatType: AdFormatType, listener: MaxAdapterListener): AdLoad.Listener =
        MolocoMediationAdapterCreateFullscreenAdLoadListenerClosure(this, adFormatType, listener)

    internal fun createNativeAdLoadListener(
        context: Context,
        adFormatType: AdFormatType,
        listener: MaxNativeAdAdapterListener,
        template: NativeAdTemplate,
        nativeAd: NativeAdForMediation,
    ): AdLoad.Listener = MolocoMediationAdapterCreateNativeAdLoadListenerClosure(this, adFormatType, nativeAd, context, template, listener)

    /**
     * Copies the native fields into a MaxNativeAd.Builder, leaving a field null when its icon URI
     * or rating is null. The media view is null for SMALL. Otherwise it is the ad's video view, or
     * an ImageView that coil fills from the main image URI, or null when neither exists.
     */
    internal fun prepareMaxNativeAdBuilder(nativeAd: NativeAdForMediation, context: Context, template: NativeAdTemplate): MaxNativeAd.Builder =
        MaxNativeAd.Builder()
            .setTitle(nativeAd.title)
            .setAdvertiser(nativeAd.sponsorText)
            .setBody(nativeAd.description)
            .setCallToAction(nativeAd.callToActionText)
            .setIcon(nativeAd.iconUri?.let { MaxNativeAd.MaxNativeAdImage(Uri.parse(it)) })
            .setStarRating(nativeAd.rating?.toDouble())
            .setMediaView(
                if (template == NativeAdTemplate.SMALL) null
                else nativeAd.video ?: nativeAd.mainImageUri?.let { uri -> ImageView(context).apply { load(uri) } }
            )

    private fun loadBid(adUnitId: String, adFormatType: AdFormatType, ad: AdLoad, listener: AdLoad.Listener, mediationType: MediationType, bidToken: String?) {
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} loading $adUnitId as $mediationType${if (bidToken != null) " with a bid token" else ""}")
        // remove takes the bid out, so each stored bid serves one load only, and with nothing
        // stored the ad loads with an empty string. mediationType and bidToken only shape the log
        // line above.
        ad.load(bidResponses.remove(adUnitId).orEmpty(), listener)
    }

    /**
     * Entry point for interstitial and rewarded loads, sharing the outer adapter's bid map through
     * loadBid.
     */
    internal inner class FullscreenAdAdapter {
        fun load(
            adUnitId: String,
            adFormatType: AdFormatType,
            activity: Activity,
            ad: AdLoad,
            listener: AdLoad.Listener,
            mediationType: MediationType,
            bidToken: String? = null,
        ) = loadBid(adUnitId, adFormatType, ad, listener, mediationType, bidToken)
    }

    // Loads a native ad whose assets MAX shows; the impression is reported once MAX has put them on screen.
    internal inner class NativeAdAdapter {
        /**
         * Hands the native ad, as an AdLoad, to the same loadBid path as fullscreen ads.
         */
        fun loadAndShow(
            adUnitId: String,
            adFormatType: AdFormatType,
            ad: NativeAdForMediation,
            activity: Activity,
            listener: AdLoad.Listener,
            mediationType: MediationType,
            bidToken: String? = null,
        ) = loadBid(adUnitId, adFormatType, ad, listener, mediationType, bidToken)
    }

    /**
     * isDebugBuild holds MAX's verbose logging setting as passed in by the adapter.
     */
    internal class Logger(val TAG: String, val isDebugBuild: Boolean)

    enum class NativeAdTemplate { SMALL, MEDIUM }

    // The Moloco native ad as MAX sees it: clicks on MAX's views and the impression go back to the ad, its callbacks to MAX.
    class MolocoMaxNativeAd(
        private val nativeAd: NativeAdForMediation,
        builder: MaxNativeAd.Builder,
        listener: MaxNativeAdAdapterListener,
    ) : MaxNativeAd(builder) {
        /**
         * Set at construction, so Moloco's impression and click reports reach MAX's listener from
         * the start. The impression goes out with no extra info.
         */
        init {
            nativeAd.interactionListener = object : NativeAdForMediation.InteractionListener {
                override fun onImpressionHandled() = listener.onNativeAdDisplayed(null)

                override fun onGeneralClickHandled() = listener.onNativeAdClicked()
            }
        }

        override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
            // setOnClickListener replaces any listener already on these views, and a tap on any of
            // them counts as a general click on the Moloco ad.
            clickableViews.forEach { it.setOnClickListener { nativeAd.handleGeneralAdClick() } }
            // The impression is handled right when MAX prepares the views. Returning true tells
            // MAX the views are ready.
            nativeAd.handleImpression()
            return true
        }
    }

    companion object {
        /**
         * Its message carries the listener's class name.
         */
        class UnexpectedListenerThrowable(listener: MaxAdapterListener) : Throwable("Unexpected listener: ${listener.javaClass.name}")

        /**
         * Bid parse errors and load failures both become NO_FILL, while show errors become
         * UNSPECIFIED. The when has no else, so Kotlin requires every ErrorType to be listed here.
         */
        fun MolocoAdError.ErrorType.toMaxErrorCode(): MaxAdapterError = when (this) {
            MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION -> MaxAdapterError.INVALID_CONFIGURATION
            MolocoAdError.ErrorType.AD_BID_PARSE_ERROR, MolocoAdError.ErrorType.AD_LOAD_FAILED -> MaxAdapterError.NO_FILL
            MolocoAdError.ErrorType.AD_LOAD_TIMEOUT_ERROR -> MaxAdapterError.TIMEOUT
            MolocoAdError.ErrorType.AD_SHOW_ERROR -> MaxAdapterError.UNSPECIFIED
        }
    }
}
