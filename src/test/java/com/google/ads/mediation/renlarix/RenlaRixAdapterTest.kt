/*
 * Drives RenlaRixAdapter the way Google Mobile Ads does, against local servers started for each
 * test. It checks SDK start-up, banner and native loading, click and impression reporting, and
 * failure messages. Recorder is the load callback and, because onSuccess returns it, the banner or
 * native callback too, logging each call in order. loadBanner() and loadNative() build the
 * configuration from a server Bundle, hand the Recorder to the adapter and idle until the first
 * call arrives. parameter() puts the keys as a JSON string under "parameter"; one test passes them
 * as plain Bundle extras instead.
 */
package com.google.ads.mediation.renlarix

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.google.ads.mediation.renlarix.nativead.RenlaRixUnifiedNativeAdMapper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.renlarix.sdk.RenlaRixBannerAd
import com.renlarix.sdk.TEST_USER_AGENT
import com.renlarix.sdk.identity.ExtendedUserIdService
import com.renlarix.sdk.idleUntil
import com.renlarix.sdk.initSdk
import com.renlarix.sdk.startRenlaRixServers
import com.renlarix.standin.StandInServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RenlaRixAdapterTest {
    private lateinit var servers: StandInServers
    /**
     * A started Activity that the adapter loads into and that receives browser launches.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adapter = RenlaRixAdapter()

    // Google Mobile Ads' side of a load.
    class Recorder : MediationAdLoadCallback<Any, Recorder>, MediationBannerAdCallback, MediationNativeAdCallback {
        // Holds "onSuccess", error messages, "impression" and "clicked" in the order received;
        // onAdOpened and onAdClosed are not logged.
        val calls = mutableListOf<String>()
        var ad: Any? = null

        // Returning this makes the Recorder the callback that the adapter reports impressions and
        // clicks to.
        override fun onSuccess(ad: Any): Recorder {
            this.ad = ad
            calls += "onSuccess"
            return this
        }

        override fun onFailure(error: AdError) {
            // Only the message is kept, which is what the failure tests compare.
            calls += error.message
        }

        override fun onAdOpened() {}
        override fun onAdClosed() {}
        override fun reportAdImpression() {
            calls += "impression"
        }

        override fun reportAdClicked() {
            calls += "clicked"
        }

        @Suppress("UNCHECKED_CAST")
        fun <A, C> asCallback() = this as MediationAdLoadCallback<A, C>
    }

    @Before
    fun setUp() {
        // Fresh servers for each test; tearDown stops them.
        servers = startRenlaRixServers(activity)
    }

    @After
    fun tearDown() = servers.stop()

    private fun parameter(appKey: String?, placementId: String?) = Bundle().apply {
        // Builds, for example, {"appKey":"a","placementId":"p"}; a null argument leaves its key
        // out, so two nulls give {}.
        putString("parameter", "{" + listOfNotNull(appKey?.let { "\"appKey\":\"$it\"" }, placementId?.let { "\"placementId\":\"$it\"" }).joinToString(",") + "}")
    }

    private fun loadBanner(server: Bundle, size: AdSize = AdSize.BANNER) = Recorder().also {
        adapter.loadBannerAd(MediationBannerAdConfiguration(activity, server, size), it.asCallback())
        // Blocks until the adapter has reported success or failure.
        idleUntil { it.calls.isNotEmpty() }
    }

    private fun loadNative(server: Bundle) = Recorder().also {
        adapter.loadNativeAd(MediationNativeAdConfiguration(activity, server), it.asCallback())
        idleUntil { it.calls.isNotEmpty() }
    }

    @Test
    fun initStartsTheSdkOncePerAppKeyAndHoldsLoadsUntilReady() {
        val results = mutableListOf<Boolean>()
        // Two inits are started before the first completes, and neither callback runs
        // synchronously.
        RenlaRixHelper.initSdk(activity, "gate-app") { results += it }
        RenlaRixHelper.initSdk(activity, "gate-app") { results += it }
        assertEquals(emptyList<Boolean>(), results)
        // Both waiting callbacks get true once start-up finishes.
        idleUntil { results.size == 2 }
        // A third init after start-up answers at once, with no idling.
        RenlaRixHelper.initSdk(activity, "gate-app") { results += it }
        assertEquals(listOf(true, true, true), results)
        // Only one init request reaches the servers for the key; the trailing space in the prefix
        // keeps a longer key from matching.
        assertEquals(1, servers.requests().count { it.startsWith("/renlarix/init?app_key=gate-app ") })
    }

    @Test
    fun failedInitIsReportedAndTheNextLoadTriesAgain() {
        // With the servers stopped, the init request fails.
        servers.stop()
        var failure: String? = null
        adapter.initialize(activity, object : InitializationCompleteCallback {
            // A success here fails the test.
            override fun onInitializationSucceeded() = throw AssertionError()
            override fun onInitializationFailed(error: String) {
                failure = error
            }
        }, listOf(MediationConfiguration(parameter("retry-app", null))))
        idleUntil { failure != null }
        assertEquals("RenlaRix SDK initialization error", failure)
        // A load with the same key after the failed start-up reports the same error.
        assertEquals(listOf("RenlaRix SDK initialization error"), loadBanner(parameter("retry-app", "banner-1")).calls)

        // With new servers the next load tries start-up again and is expected to succeed.
        servers = StandInServers.start()
        servers.putAd("banner", "banner-1", """{"html":"<p>ad</p>"}""")
        assertEquals(listOf("onSuccess"), loadBanner(parameter("retry-app", "banner-1")).calls)
    }

    @Test
    fun bannerIsRequestedWithTheUsersIdsAndShown() {
        // This initSdk is the helper from the SDK package, not RenlaRixHelper's.
        initSdk(activity, "banner-app")
        // Waits until both user ids are available to go into the ad request.
        idleUntil { ExtendedUserIdService.getIdsAsHttpParams().size == 2 }
        servers.putAd("banner", "banner-1", """{"html":"<p>ad</p>"}""")

        val recorder = loadBanner(parameter("banner-app", "banner-1"))
        // Attaching the banner view is expected to count the impression.
        activity.setContentView((recorder.ad as MediationBannerAd).view)
        assertEquals(listOf("onSuccess", "impression"), recorder.calls)
        val request = servers.requests().single { it.startsWith("/renlarix/ad?") }
        val ids = ExtendedUserIdService.getIdsAsHttpParams()
        // The size is 320x50 because loadBanner defaults to AdSize.BANNER.
        assertTrue(request, request.startsWith("/renlarix/ad?app_key=banner-app&placement_id=banner-1&format=banner&size=320x50&"))
        // The two ids end the query, lr_envelope first, and the user agent follows after a space.
        assertTrue(request, request.endsWith("lr_envelope=${ids["lr_envelope"]}&fabrick_id=${ids["fabrick_id"]} ua=$TEST_USER_AGENT"))

        // a redirect without a tap stays in the banner; a tapped link opens the browser and is the click
        val web = (recorder.ad as MediationBannerAd).view as WebView
        // Feeds the WebView client a main-frame GET. tap sets both hasGesture and isRedirect,
        // giving a redirect without a gesture or a tap that is not a redirect.
        fun navigate(tap: Boolean) = web.webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://adv.example/")
            override fun isForMainFrame() = true
            override fun isRedirect() = !tap
            override fun hasGesture() = tap
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // false: the WebView keeps the navigation and no activity is started.
        assertFalse(navigate(tap = false))
        assertNull(shadowOf(activity).nextStartedActivity)
        // true: the adapter took the navigation, starting the browser with the URL and reporting a
        // click.
        assertTrue(navigate(tap = true))
        assertEquals("https://adv.example/", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(listOf("onSuccess", "impression", "clicked"), recorder.calls)
    }

    @Test
    fun loadFailuresTellWhatIsMissingOrWrong() {
        assertEquals(listOf("Missing App ID"), loadBanner(parameter(null, "banner-1")).calls)
        assertEquals(listOf("Missing Placement ID"), loadBanner(parameter("errors-app", null)).calls)
        // Keys set directly on the Bundle, rather than inside "parameter", are read as well.
        val direct = Bundle().apply {
            putString("appKey", "errors-app")
            putString("placementId", "empty")
        }
        // No ad was put for placement "empty", and this is reported as no fill.
        assertEquals(listOf("Can't load RenlaRix Ad due no fill"), loadNative(direct).calls)
        servers.putAd("banner", "broken", """{"markup":"<p>ad</p>"}""")
        // An answer with markup but no html field counts as an internal error.
        assertEquals(listOf("Can't load RenlaRix Ad internal error"), loadBanner(parameter("errors-app", "broken")).calls)
    }

    @Test
    fun versionsAndBannerSizes() {
        assertEquals("1.7.500", adapter.getVersionInfo().toString())
        assertEquals("1.7.5", adapter.getSDKVersionInfo().toString())
        // Fixed sizes map directly: BANNER to 320x50 and MEDIUM_RECTANGLE to 300x250.
        assertEquals(RenlaRixBannerAd.AdSize.BANNER_320x50, AdSize.BANNER.getRenlaRixAdSize())
        assertEquals(RenlaRixBannerAd.AdSize.BANNER_300x250, AdSize.MEDIUM_RECTANGLE.getRenlaRixAdSize())
        val adaptive = { width: Int -> AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, width).getRenlaRixAdSize() }
        // Adaptive banners map by width: 120 gives 300x250, 400 gives 320x50 and 800 gives 728x90.
        assertEquals(RenlaRixBannerAd.AdSize.BANNER_300x250, adaptive(120))
        assertEquals(RenlaRixBannerAd.AdSize.BANNER_320x50, adaptive(400))
        assertEquals(RenlaRixBannerAd.AdSize.BANNER_728x90, adaptive(800))
    }

    @Test
    fun nativeAdIsMappedAndReportsItsImpressionAndClicks() {
        val image = servers.url("/renlarix/image")
        // The icon and the main image share one image URL from the servers; the main image is 1200
        // by 600.
        servers.putAd("native", "native-1", """{"title":"Title","description":"Body","cta":"Install","sponsored":"Brand",
            "click_url":"http://127.0.0.1/click","icon":{"url":"$image","width":64,"height":64},
            "image":{"url":"$image","width":1200,"height":600}}""")
        val recorder = loadNative(parameter("native-app", "native-1"))
        val mapper = recorder.ad as RenlaRixUnifiedNativeAdMapper
        assertEquals(listOf("Title", "Body", "Install", "Brand"), listOf(mapper.headline, mapper.body, mapper.callToAction, mapper.advertiser))
        assertNotNull(mapper.icon.drawable)
        assertEquals(Uri.parse(image), mapper.icon.uri)
        // 1200 / 600 gives an aspect ratio of 2.
        assertEquals(2f, mapper.mediaContentAspectRatio)
        assertTrue(mapper.mediaView is ImageView)
        assertFalse(mapper.hasVideoContent())
        // The mapper handles clicks and impressions itself and reports them to the Recorder.
        assertTrue(mapper.overrideClickHandling && mapper.overrideImpressionRecording)

        val container = FrameLayout(activity)
        val headline = TextView(activity)
        // Both views are tracked under their string keys; clicks on them are reported until
        // untrackView.
        mapper.trackViews(container, mapOf("3001" to headline, "3010" to mapper.mediaView), emptyMap())
        headline.performClick()
        mapper.mediaView.performClick()
        mapper.untrackView(container)
        headline.performClick()
        // The impression comes first, then two clicks before untrackView and none after it.
        assertEquals(listOf("onSuccess", "impression", "clicked", "clicked"), recorder.calls)
    }

    @Test
    fun nativeVideoIsTheMediaViewAndIsLeftOutOfClicks() {
        // A native ad with a video and no icon or image.
        servers.putAd("native", "video-1", """{"title":"Video","video":"http://127.0.0.1/video.mp4"}""")
        val recorder = loadNative(parameter("video-app", "video-1"))
        val mapper = recorder.ad as RenlaRixUnifiedNativeAdMapper
        assertTrue(mapper.hasVideoContent())
        assertTrue(mapper.mediaView is VideoView)
        // With no icon in the answer, icon stays null.
        assertEquals(null, mapper.icon)

        mapper.trackViews(FrameLayout(activity), mapOf("3010" to mapper.mediaView), emptyMap())
        // A tap on the video view is not reported as a click.
        mapper.mediaView.performClick()
        assertEquals(listOf("onSuccess", "impression"), recorder.calls)
    }
}
