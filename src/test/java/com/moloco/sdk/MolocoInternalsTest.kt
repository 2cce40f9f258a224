/*
 * Exercises internal SDK pieces under Robolectric by calling them directly and checking their
 * results: per-placement ad caps stored through a database dao, bid token parsing, reuse of the
 * SDK's own bid token, the three native request requirement sets, ad load outcomes and tracker
 * retries. Suspending calls go through await and callback-driven ones through idleUntil, and both
 * run the main looper until a result arrives, so each assertion sees a finished operation.
 */
package com.moloco.sdk

import android.util.Base64
import com.moloco.sdk.internal.Result
import com.moloco.sdk.internal.adcap.AdCapFactory
import com.moloco.sdk.internal.bidtoken.BidTokenParser
import com.moloco.sdk.internal.db.MolocoDatabase
import com.moloco.sdk.internal.publisher.AdLoadFactory
import com.moloco.sdk.internal.publisher.nativead.requirementsWithImage
import com.moloco.sdk.internal.publisher.nativead.requirementsWithVideo
import com.moloco.sdk.internal.publisher.nativead.requirementsWithoutImageOrVideo
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements.Requirements.Asset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.Clock
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.vastMarkupLoad
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequestImpl
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad as XenossAdLoad

@RunWith(RobolectricTestRunner::class)
class MolocoInternalsTest {
    /**
     * Every cap store built in this class reads and writes through this one dao, and only the id
     * string keeps placements apart, so p1, p2, past and future each have their own counts.
     */
    private val dao = MolocoDatabase(RuntimeEnvironment.getApplication()).capDao()

    @Test
    fun capsAreCountedPerPlacementAndWindow() {
        val store = AdCapFactory.create("p1", dailyCap = 3, hourlyCap = 2, adCapDao = dao)
        // The expected numbers follow the smaller of the two remainders: with no shows the hourly
        // cap of 2 is below the daily 3, giving 2; after one show min(1, 2) = 1, and after two
        // min(0, 1) = 0.
        assertEquals(2, await { store.getRemainingCount() })
        await { store.recordShown() }
        assertEquals(1, await { store.getRemainingCount() })
        await { store.recordShown() }
        assertEquals(0, await { store.getRemainingCount() })
        // A store for another placement starts at the hourly cap again, so shows recorded for p1
        // do not count against p2.
        assertEquals(2, await { AdCapFactory.create("p2", 3, 2, dao).getRemainingCount() })
        // With neither cap set there is no limit and the count is null, even though p1 already has
        // shows recorded.
        assertNull(await { AdCapFactory.create("p1", null, null, dao).getRemainingCount() })
    }

    @Test
    fun windowsThatAreOverOrNotYetBegunCountNoMore() {
        val now = Clock.now()
        // Two shows 62 minutes ago: the hourly window is over, the daily one goes on. Three shows in a window that begins in a minute.
        repeat(2) { await { dao.saveTimestamp("past", now - 3_720_000) } }
        repeat(3) { await { dao.saveTimestamp("future", now + 60_000) } }
        // Only the daily window still counts the old shows: the hourly remainder is back to 2, the
        // daily one is 3 - 2 = 1, and the smaller is 1.
        assertEquals(1, await { AdCapFactory.create("past", 3, 2, dao).getRemainingCount() })
        // Shows stamped after now are not counted, so the full daily cap of 3 remains.
        assertEquals(3, await { AdCapFactory.create("future", 3, null, dao).getRemainingCount() })
        await { AdCapFactory.create("past", 3, 2, dao).recordShown() }
        val cap = await { dao.getCap("past") }!!
        // One more show adds to the daily count (2 + 1 = 3) but restarts the hourly count at 1,
        // and the next check shows the daily window keeps its original start time.
        assertEquals(listOf(3, 1), listOf(cap.dailyCount, cap.hourlyCount))
        assertEquals(now - 3_720_000, cap.dailyTimestamp)
    }

    @Test
    fun bidTokenExpiryIsParsedAndBadTokensRefused() {
        // The payload is standard base64 of a JSON object with an exp field, placed between a
        // header segment and a signature after the v1: prefix.
        val payload = Base64.encodeToString("""{"exp":1767225600}""".toByteArray(), Base64.NO_WRAP)
        // The parsed expTime is the raw exp value, unchanged.
        assertEquals(1767225600L, (await { BidTokenParser().parseToken("v1:e30.$payload.sig") } as Result.Success).value.expTime)
        // a JWT's payload is URL-safe base64: {"exp":1767225600,"n":"??"}
        assertEquals(1767225600L, (await { BidTokenParser().parseToken("v1:e30.eyJleHAiOjE3NjcyMjU2MDAsIm4iOiI_PyJ9.sig") } as Result.Success).value.expTime)
        // Three malformed tokens must each give a Failure: one without the v1: prefix, one with
        // only a header segment, and one whose payload segment does not parse. The token itself is
        // the assertion message.
        listOf("no-prefix.$payload.sig", "v1:e30", "v1:e30.bm90IGpzb24.sig").forEach {
            assertTrue(it, await { BidTokenParser().parseToken(it) } is Result.Failure)
        }
    }

    @Test
    fun theSdkBidTokenIsReusedUntilItExpires() {
        val tokens = mutableListOf<String>()
        // Two requests are made back to back. Each callback asserts there is no error and appends
        // its token, and idleUntil waits for both.
        repeat(2) { Moloco.getBidToken { token, error -> assertNull(error); tokens += token } }
        idleUntil { tokens.size == 2 }
        // Equal tokens show that the second request got the same token back rather than a new one.
        assertEquals(tokens[0], tokens[1])
        val exp = (await { BidTokenParser().parseToken(tokens[0]) } as Result.Success).value.expTime
        // exp is in seconds and Clock.now() in milliseconds (the cap test subtracts milliseconds
        // from it), hence the factor of 1000. The reused token must not yet have expired.
        assertTrue(exp * 1000 > Clock.now())
    }

    @Test
    fun theThreeRequirementSets() {
        // Reduces an asset map to (id, asset class name) pairs so that sets can be compared
        // regardless of order and of the assets' other fields.
        fun kinds(assets: Map<Int, Asset>) = assets.values.map { it.id to it.javaClass.simpleName }.toSet()
        // By the id scheme nativeAdm uses, these are title 4, sponsor 5, CTA 8, icon 0,
        // description 6 and rating 7. Every set shares them and differs only in its main asset.
        val common = setOf(4 to "Title", 5 to "Data", 8 to "Data", 0 to "Image", 6 to "Data", 7 to "Data")
        assertEquals(common, kinds(requirementsWithoutImageOrVideo.assets))
        assertEquals(common + (1 to "Image"), kinds(requirementsWithImage.assets))
        assertEquals(common + (3 to "Video"), kinds(requirementsWithVideo.assets))
        // Only title, CTA, icon and video are required in the video set; sponsor, description and
        // rating are optional.
        val required = requirementsWithVideo.assets.values.filter { it.required }.map { it.id }.toSet()
        assertEquals(setOf(4, 8, 0, 3), required)
        assertEquals(3, (requirementsWithImage.assets[1] as Asset.Image).type)
        // single() also fails the test unless exactly one event tracker is requested.
        assertEquals(1, requirementsWithImage.eventTrackers.single().event)
    }

    @Test
    fun aLoadFailsOnABadBidResponseAFailedAdOrTimeout() {
        // Loads one bid response with a 200 ms timeout and a factory that always hands out the
        // given renderer load. It waits for either callback and returns the error type, or null
        // when the load succeeded.
        fun load(bidResponse: String, ad: XenossAdLoad): MolocoAdError.ErrorType? {
            var result: Any? = null
            AdLoadFactory.create(MainScope(), 200.milliseconds, "u", { ad }, emptySet()).load(bidResponse, object : AdLoad.Listener {
                override fun onAdLoadSuccess(molocoAd: MolocoAd) { result = molocoAd }

                override fun onAdLoadFailed(molocoAdError: MolocoAdError) { result = molocoAdError }
            })
            idleUntil { result != null }
            return (result as? MolocoAdError)?.errorType
        }
        // silent never calls its listener, so only the timeout can end its load; loading reports
        // success at once.
        val silent = object : XenossAdLoad { override fun load(listener: XenossAdLoad.Listener) {} }
        val loading = object : XenossAdLoad { override fun load(listener: XenossAdLoad.Listener) = listener.onLoad() }
        // A bid response without seatbid fails at parsing, even though the renderer would load.
        assertEquals(MolocoAdError.ErrorType.AD_BID_PARSE_ERROR, load("{}", loading))
        assertEquals(MolocoAdError.ErrorType.AD_LOAD_TIMEOUT_ERROR, load(bidResponse("x"), silent))
        // A real VAST load of the bare markup fails, and this surfaces as AD_LOAD_FAILED rather
        // than a parse or timeout error.
        assertEquals(MolocoAdError.ErrorType.AD_LOAD_FAILED, load(bidResponse("<VAST/>"), vastMarkupLoad("<VAST/>")))
        // When the renderer loads, any adm that is wrapped in a bid response gets past bid
        // parsing, giving success.
        assertNull(load(bidResponse("x"), loading))
    }

    @Test
    fun trackersAreRetriedAfterServerErrors() {
        // The first two requests get 500 and the third gets 200, so three identical requests to
        // /imp are expected, and only the last one succeeds.
        val server = trackerServer(failFirst = 2)
        PersistentHttpRequestImpl().send(server.url("/imp").toString())
        assertEquals(listOf("/imp", "/imp", "/imp"), server.paths(3))
        server.shutdown()
    }
}
