/*
 * Drives the MAX mediation adapter through its interstitial, rewarded and native load calls, in
 * both official and non-official mode, and checks what reaches the MAX listeners. Each listener
 * callback appends a short string to calls, and next() waits for and removes the oldest one, so
 * every assertion checks callbacks in the order they arrived. A local tracker server receives the
 * ads' tracker requests. The native listener also keeps the loaded ad so that its assets and
 * interaction can be inspected.
 */
package com.moloco.sdk

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MolocoMediationAdapter
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.sdk.AppLovinSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MolocoMaxAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = trackerServer()
    /**
     * server.url("/t") yields the server's address with that path. Dropping the suffix leaves a
     * base to which the helpers append paths such as /imp or /video.mp4.
     */
    private val tracker = server.url("/t").toString().removeSuffix("/t")
    /**
     * Filled by the listeners below in callback order and drained by next().
     */
    private val calls = mutableListOf<String>()
    /**
     * Overwritten on every native load, so a read after next() returns the ad from the load whose
     * callback was just consumed.
     */
    private var nativeAd: MaxNativeAd? = null

    @After
    fun stop() = server.shutdown()

    /**
     * The template server parameter selects the native layout. The native test expects a media
     * view with this default and none with small_template_1.
     */
    private fun parameters(placement: String, bidResponse: String, template: String = "medium_template_1") = object : MaxAdapterResponseParameters {
        override fun getThirdPartyAdPlacementId() = placement

        override fun getBidResponse() = bidResponse

        override fun getServerParameters() = Bundle().apply { putString("template", template) }
    }

    private val interstitial = object : MaxInterstitialAdapterListener {
        override fun onInterstitialAdLoaded() { calls += "interstitial loaded" }

        // The error code goes into the string so tests can compare it with MaxAdapterError codes.
        override fun onInterstitialAdLoadFailed(error: MaxAdapterError) { calls += "interstitial failed ${error.errorCode}" }
    }

    private val rewarded = object : MaxRewardedAdapterListener {
        override fun onRewardedAdLoaded() { calls += "rewarded loaded" }

        override fun onRewardedAdLoadFailed(error: MaxAdapterError) { calls += "rewarded failed ${error.errorCode}" }
    }

    private val native = object : MaxNativeAdAdapterListener {
        override fun onNativeAdLoaded(nativeAd: MaxNativeAd, extraInfo: Bundle?) {
            this@MolocoMaxAdapterTest.nativeAd = nativeAd
            calls += "native loaded"
        }

        override fun onNativeAdLoadFailed(error: MaxAdapterError) { calls += "native failed ${error.errorCode}" }

        override fun onNativeAdDisplayed(extraInfo: Bundle?) { calls += "native displayed" }

        override fun onNativeAdClicked() { calls += "native clicked" }
    }

    private fun adapter(officialMode: Boolean) = MolocoMediationAdapter(AppLovinSdk.getInstance(activity), officialMode)

    /**
     * Blocks until at least one callback is recorded and returns the earliest one. If nothing
     * arrives, idleUntil fails with timed out after 10 s.
     */
    private fun next(): String {
        idleUntil { calls.isNotEmpty() }
        return calls.removeAt(0)
    }

    @Test
    fun fullscreenClosuresLoadOrFailInBothModes() {
        val invalid = MaxAdapterError.INVALID_CONFIGURATION.errorCode
        val noFill = MaxAdapterError.NO_FILL.errorCode
        // The same sequence must give the same callbacks in official and non-official mode. Each
        // step waits for its own callback before the next load starts, so callbacks from different
        // loads cannot mix.
        for (official in listOf(true, false)) {
            val adapter = adapter(official)
            adapter.loadInterstitialAd(parameters("inter", bidResponse(vast(tracker))), activity, interstitial)
            assertEquals("interstitial loaded", next())
            adapter.loadRewardedAd(parameters("rewarded", bidResponse(vast(tracker))), activity, rewarded)
            assertEquals("rewarded loaded", next())
            // An empty placement id is a configuration error, while bad markup or a bid response
            // with no bid is reported as no fill.
            adapter.loadInterstitialAd(parameters("", bidResponse(vast(tracker))), activity, interstitial)
            assertEquals("interstitial failed $invalid", next())
            adapter.loadRewardedAd(parameters("rewarded", bidResponse("<html/>")), activity, rewarded)
            assertEquals("rewarded failed $noFill", next())
            adapter.loadInterstitialAd(parameters("inter", "{}"), activity, interstitial)
            assertEquals("interstitial failed $noFill", next())
        }
    }

    @Test
    fun nativeClosuresHandTheAssetsToMaxAndReportTheImpressionOnlyOnceShown() {
        // An official-mode load with a main image and the default medium template.
        adapter(officialMode = true).loadNativeAd(parameters("native", bidResponse(nativeAdm(tracker, mainImage = "file:///none/main.png"))), activity, native)
        assertEquals("native loaded", next())
        val ad = nativeAd!!
        // MAX's fields are filled from the native assets: title, sponsor as advertiser,
        // description as body, CTA, and the icon's URL.
        assertEquals(listOf("Bubble Pop", "Example Games", "Pop them all", "Install", "file:///none/icon.png"),
            listOf(ad.title, ad.advertiser, ad.body, ad.callToAction, ad.icon.uri.toString()))
        // The rating data string "4.5" arrives as a number.
        assertEquals(4.5, ad.starRating, 0.0)
        assertTrue(ad.mediaView != null)
        // Loading alone reports no display and no click.
        assertTrue(calls.isEmpty())
        val cta = View(activity)
        // Registering the CTA view as clickable with a FrameLayout container returns true and
        // triggers the displayed callback; a click on that view then reports clicked.
        assertTrue(ad.prepareForInteraction(listOf(cta), FrameLayout(activity)))
        assertEquals("native displayed", next())
        cta.performClick()
        assertEquals("native clicked", next())

        adapter(officialMode = false).loadNativeAd(parameters("native", bidResponse(nativeAdm(tracker)), "small_template_1"), activity, native)
        assertEquals("native loaded", next())
        // With the small template no media view is offered.
        assertNull(nativeAd!!.mediaView)
        adapter(officialMode = false).loadNativeAd(parameters("native", bidResponse("{}")), activity, native)
        assertEquals("native failed ${MaxAdapterError.NO_FILL.errorCode}", next())
        // A blank placement id with an empty bid response is rejected as a configuration error.
        adapter(officialMode = true).loadNativeAd(parameters(" ", ""), activity, native)
        assertEquals("native failed ${MaxAdapterError.INVALID_CONFIGURATION.errorCode}", next())
    }
}
