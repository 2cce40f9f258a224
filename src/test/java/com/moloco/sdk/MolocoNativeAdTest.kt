/*
 * Renders native ads through the SDK's view classes and mediation API inside a Robolectric
 * activity, and checks the visible texts, video, show and click callbacks, tracker requests and
 * opened links. ServiceLocator is initialised with the activity for each test instance, and most
 * tests build their views from its services. loaded() runs an ad load to success, and banner()
 * also attaches the view and waits until it counts as shown. Compose output is read back through
 * semantics nodes, the VideoView is found by walking the view tree, and tracker requests are
 * checked against the local server by path.
 */
package com.moloco.sdk

import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.activity.ComponentActivity
import com.moloco.sdk.internal.publisher.nativead.NativeBannerAdView
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.NativeMediumVideoAdViewProvider
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.NativeSmallAdViewProvider
import com.moloco.sdk.internal.publisher.nativead.requirementsWithVideo
import com.moloco.sdk.internal.publisher.nativead.requirementsWithoutImageOrVideo
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.service_locator.ServiceLocator
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAdFactory
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAdState
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements.Requirements
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class MolocoNativeAdTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val server = trackerServer()
    private val tracker = server.url("/t").toString().removeSuffix("/t")
    /**
     * Holds callbacks from loads, shows, clicks and interactions in arrival order. loaded()
     * removes its own "loaded" entry, so later checks see only what came after.
     */
    private val events = mutableListOf<String>()

    /**
     * Runs after activity is assigned, because Kotlin runs property initializers and init blocks
     * in declaration order, and before any test asks ServiceLocator for a service.
     */
    init {
        ServiceLocator.init(activity)
    }

    @After
    fun stop() = server.shutdown()

    private fun loaded(ad: AdLoad, adm: String) {
        ad.load(bidResponse(adm), object : AdLoad.Listener {
            override fun onAdLoadSuccess(molocoAd: MolocoAd) { events += "loaded" }

            override fun onAdLoadFailed(molocoAdError: MolocoAdError) { events += "failed ${molocoAdError.errorType}" }
        })
        // Waits for either outcome, then requires that it was a success. On failure the whole
        // event list becomes the assertion message.
        idleUntil { events.any { it == "loaded" || it.startsWith("failed") } }
        assertTrue(events.toString(), events.remove("loaded"))
    }

    private fun banner(provider: NativeAdViewProvider, requirements: Requirements, adm: String): NativeBannerAdView {
        // The same link handler goes into the native params and into the view itself.
        val link = ServiceLocator.externalLinkHandler()
        val banner = NativeBannerAdView(
            activity, ServiceLocator.appLifecycleTrackerService, ServiceLocator.customUserEventBuilderService, "banner", false,
            NativeBannerAdView.NativeParams(provider, link, requirements), ServiceLocator.VisibilityTracking.viewVisibilityTracker(),
            link, ServiceLocator.persistentHttpRequest,
        )
        banner.adShowListener = object : BannerAdShowListener {
            override fun onAdShowSuccess(molocoAd: MolocoAd) { events += "shown" }

            override fun onAdShowFailed(molocoAdError: MolocoAdError) { events += "show failed" }

            override fun onAdClicked(molocoAd: MolocoAd) { events += "clicked" }
        }
        // Attached to the activity, full width and 800 px tall, before it loads.
        activity.setContentView(banner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 800))
        loaded(banner, adm)
        // Returns only once the view reports itself shown; otherwise idleUntil fails with timed
        // out after 10 s.
        idleUntil { banner.isViewShown.value }
        return banner
    }

    @Test
    fun aSmallNativeBannerIsRenderedWithItsTextsAndCountsItsImpression() {
        val banner = banner(NativeSmallAdViewProvider(), requirementsWithoutImageOrVideo, nativeAdm(tracker))
        // Besides the title, sponsor and CTA, the label Sponsored is rendered.
        assertTrue(composeTexts(banner).containsAll(listOf("Bubble Pop", "Example Games", "Install", "Sponsored")))
        // Only the show callback remains, since loaded() already removed "loaded".
        assertEquals(listOf("shown"), events)
        // The first tracker request is the impression pixel from the native response.
        assertEquals(listOf("/imp"), server.paths(1))
    }

    @Test
    fun aMediumVideoNativeBannerIsRenderedWithItsTextsAndVideo() {
        val banner = banner(NativeMediumVideoAdViewProvider(ServiceLocator.externalLinkHandler()), requirementsWithVideo, nativeAdm(tracker, vast = vast(tracker)))
        assertTrue(composeTexts(banner).containsAll(listOf("Bubble Pop", "Example Games", "Install")))
        // The video asset from the VAST tag is rendered as a VideoView somewhere in the banner's
        // tree.
        assertTrue(banner.findVideoView() != null)
        banner.destroy()
        // Destroying the banner removes all of its child views.
        assertEquals(0, banner.childCount)
        // without a sponsor name the ad is still marked as one
        val unsponsored = banner(NativeMediumVideoAdViewProvider(ServiceLocator.externalLinkHandler()), requirementsWithVideo,
            nativeAdm(tracker, vast = vast(tracker), sponsor = false))
        assertEquals(listOf("Sponsored"), composeTexts(unsponsored).filter { it == "Sponsored" || it == "Example Games" })
    }

    @Test
    fun aViewRemovedBeforeItsAdIsDestroyedIsNoLongerTracked() {
        val view = View(activity)
        val changes = mutableListOf<Boolean>()
        // track reports the view's visibility changes to the callback and returns a function that
        // stops tracking.
        val stop = ServiceLocator.VisibilityTracking.viewVisibilityTracker().track(view) { changes += it }
        activity.setContentView(view)
        // The first report is not visible; once the view is attached and laid out, the second
        // report is visible.
        idleUntil { changes == listOf(false, true) }
        // Taken from the decor view, which stays in the window after the tracked view is removed.
        val windowObserver = activity.window.decorView.viewTreeObserver
        (view.parent as ViewGroup).removeView(view)
        // The view leaves the window before tracking stops, which is the order this test is about.
        stop()
        // A pre-draw pass on the window must no longer reach the tracker, so no further change is
        // reported.
        windowObserver.dispatchOnPreDraw()
        assertEquals(listOf(false, true), changes)
    }

    @Test
    fun aBannerWithoutItsRequiredAssetsShowsNothing() {
        // Built the same way as in banner(), but never attached to the activity.
        val banner = NativeBannerAdView(
            activity, ServiceLocator.appLifecycleTrackerService, ServiceLocator.customUserEventBuilderService, "banner", false,
            NativeBannerAdView.NativeParams(NativeMediumVideoAdViewProvider(ServiceLocator.externalLinkHandler()), ServiceLocator.externalLinkHandler(), requirementsWithVideo),
            ServiceLocator.VisibilityTracking.viewVisibilityTracker(), ServiceLocator.externalLinkHandler(), ServiceLocator.persistentHttpRequest,
        )
        banner.adShowListener = object : BannerAdShowListener {
            override fun onAdShowSuccess(molocoAd: MolocoAd) { events += "shown" }

            override fun onAdShowFailed(molocoAdError: MolocoAdError) { events += "show failed" }

            override fun onAdClicked(molocoAd: MolocoAd) {}
        }
        loaded(banner, nativeAdm(tracker)) // no video asset
        // The load itself succeeds, as loaded() asserts, but requirementsWithVideo requires asset
        // 3. Showing therefore fails and the view never counts as shown.
        assertEquals(listOf("show failed"), events)
        assertFalse(banner.isViewShown.value)
    }

    @Test
    fun aMediationNativeAdGivesItsAssetsAndReportsImpressionAndClick() {
        var ad: NativeAdForMediation? = null
        // The !! on the next line needs this callback to have run before createNativeAd returns.
        Moloco.createNativeAd(activity, "native") { ad = it }
        val nativeAd = ad!!
        loaded(nativeAd, nativeAdm(tracker, mainImage = "https://img.example/main.png"))
        // The mediation API exposes the same assets by name: title, sponsor, description, CTA,
        // icon URI and main image URI.
        assertEquals(listOf("Bubble Pop", "Example Games", "Pop them all", "Install", "file:///none/icon.png", "https://img.example/main.png"),
            listOf(nativeAd.title, nativeAd.sponsorText, nativeAd.description, nativeAd.callToActionText, nativeAd.iconUri, nativeAd.mainImageUri))
        // The rating data string "4.5" arrives here as a Float.
        assertEquals(4.5f, nativeAd.rating)
        nativeAd.interactionListener = object : NativeAdForMediation.InteractionListener {
            override fun onImpressionHandled() { events += "impression" }

            override fun onGeneralClickHandled() { events += "click" }
        }
        // Each call reaches the listener, so two impression callbacks are expected while the
        // impression pixel is requested only once. The icon click counts as a click just like the
        // general one.
        nativeAd.handleImpression()
        nativeAd.handleImpression()
        nativeAd.handleGeneralAdClick()
        nativeAd.handleIconClick()
        assertEquals(listOf("impression", "impression", "click", "click"), events)
        // The impression pixel fires once; a click opens the ad's link, or the clicked asset's own.
        assertEquals(listOf("/click", "/imp"), server.paths(2).sorted())
        // Each click starts one activity. nextStartedActivity hands them out in start order, and
        // the set comparison below leaves that order unchecked.
        val app = shadowOf(activity.application)
        val opened = List(2) { app.nextStartedActivity.let { it.action to it.dataString } }
        assertEquals(setOf(Intent.ACTION_VIEW to "https://store.example/app", Intent.ACTION_VIEW to "https://icon.example/"), opened.toSet())
    }

    @Test
    fun aMediationNativeAdsVideoPlaysUnderItsPlayPauseButton() {
        // media volume off: the video plays muted
        activity.applicationContext.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        var ad: NativeAdForMediation? = null
        Moloco.createNativeAd(activity, "native") { ad = it }
        loaded(ad!!, nativeAdm(tracker, vast = vast(tracker)))
        // The ad's video view becomes the whole content, so its Compose semantics and its
        // VideoView can be found from the decor view.
        activity.setContentView(ad!!.video)
        // Waits until the Compose layer has produced the play/pause control, matched by its
        // content description.
        idleUntil { semanticsNodes(activity.window.decorView).any { "play/pause" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        val video = activity.window.decorView.findVideoView()!!
        // Playback has started without any user action.
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
        // Invoking the control's click semantics action, rather than sending a touch, pauses the
        // video.
        semanticsNodes(activity.window.decorView).first { "play/pause" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            .config[SemanticsActions.OnClick].action!!()
        idleUntil { shadowOf(video).currentVideoState == ShadowVideoView.PAUSE }
        // A player at full volume is handed to the video's prepared listener. Its left volume
        // ending at 0 shows that the listener mutes playback while media volume is off.
        val player = MediaPlayer().apply { setVolume(1f, 1f) }
        shadowOf(video).onPreparedListener.onPrepared(player)
        assertEquals(0f, shadowOf(player).leftVolume)
    }

    @Test
    fun aVastVideoFiresItsTrackersOnceAndCompletes() {
        val vastAd = VastAdFactory.create(vast(tracker), ServiceLocator.externalLinkHandler(), activity, ServiceLocator.customUserEventBuilderService, true, false, 0, 0, 0, false, false)
        vastAd.start()
        assertEquals(VastAdState.NotCompleted, vastAd.state.value)
        // The ad's player state is the linear one, and its video URL is the VAST's MediaFile.
        val linear = (vastAd.viewModel.playerStateFlow.value as AdViewModel.State.Linear).viewModel
        assertEquals("$tracker/video.mp4", linear.videoUrl)
        // onPlay is called twice to check that start is tracked only once.
        linear.onPlay()
        linear.onPlay()
        // 6000 of 10000 ms is 60 %, past the first quartile (25 %) and the midpoint (50 %) but
        // short of the third quartile, which this VAST does not track anyway.
        linear.onProgress(PlaybackProgress(6_000, 10_000))
        linear.onCompleted()
        assertEquals(VastAdState.Completed, vastAd.state.value)
        // Five requests compared as a set must be five different paths, so a second start or
        // impression among them fails the test.
        assertEquals(setOf("/vast-imp", "/start", "/q1", "/mid", "/complete"), server.paths(5).toSet())
        // Markup that is cut off ends in the error state once started.
        val broken = VastAdFactory.create("<VAST", ServiceLocator.externalLinkHandler(), activity, ServiceLocator.customUserEventBuilderService, true, false, 0, 0, 0, false, false)
        broken.start()
        assertTrue(broken.state.value is VastAdState.Error)
    }
}

/**
 * Depth-first search: returns the view itself if it is a VideoView, otherwise the first match
 * among its children in index order, and null when there is none.
 */
private fun android.view.View.findVideoView(): VideoView? =
    this as? VideoView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findVideoView() } }
