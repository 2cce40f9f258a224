/*
 * Robolectric tests of AdSelector, driven through AdCheckResultHandler. answer() hands it an
 * ad-check response with won ads and a cache state holding the given cached ads, then idles the
 * main looper so posted work completes. Tests check the FiveAdImpl's state and session ad, the
 * requests reaching TestSdk's server, and the fetch coordinator's cache data. tearDown shuts that
 * server down.
 */
package com.elvovia.ad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvovia.ad.FiveAdImpl;
import com.elvovia.ad.FiveAdState;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad_check.AdCheckResponse;
import com.elvovia.ad.internal.ad_check.ShowInformation;
import com.elvovia.ad.internal.adselector.AdCheckResultHandler;
import com.elvovia.ad.internal.adselector.AdFetchLauncher;
import com.elvovia.ad.internal.adselector.AdSelector;
import com.elvovia.ad.internal.context.AdCacheState;
import com.elvovia.ad.internal.context.AdLoader2;
import com.elvovia.ad.internal.context.AppContext;
import com.elvovia.ad.internal.context.CachedAdHolder;
import com.elvovia.ad.internal.http.auxcache.AuxCache;
import com.elvovia.ad.internal.http.movcache.MovieCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import okhttp3.HttpUrl;

@RunWith(RobolectricTestRunner.class)
public class AdSelectionTest {
    TestSdk sdk;
    FiveAdImpl fiveAd;
    AdSelector selector;

    @Before
    public void setUp() throws Exception {
        sdk = new TestSdk();
        fiveAd = sdk.fiveAd(3);
        // The fetch coordinator comes from sdk.params, so fetch state set by the selector is
        // visible through sdk in the tests.
        selector = new AdSelector(new AppContext(RuntimeEnvironment.getApplication()), new AdValidator(), new AdLoader2(1),
                new AdRequestExecutor(), new AdFetchLauncher(), new AuxCache(), new MovieCache(), sdk.params.adFetchCoordinator);
    }

    @After
    public void tearDown() throws Exception {
        sdk.server.shutdown();
    }

    /**
     * The won entries keep their argument order in the response, and the cache state is stamped
     * with the current time.
     */
    private void answer(AdCheckResponse.Type type, List<CachedAd> cachedAds, ShowInformation... won) {
        new AdCheckResultHandler(selector, fiveAd, new AdCacheState(fiveAd.requestContext, System.currentTimeMillis(), cachedAds))
                .onSuccess(new AdCheckResponse(type, List.of(won)));
        // Without idling, work posted to the main looper would not have run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adCheckAnswerSelectsTheWonAd() throws Exception {
        Ad ad = TestSdk.ad("a1");
        // One fresh win with no cached ads ends LOADED, with that very Ad object as the session
        // ad.
        answer(AdCheckResponse.Type.SHOW, List.of(), new ShowInformation(ShowInformation.Type.FRESH_WIN, ad, null));

        assertEquals(FiveAdState.LOADED, fiveAd.state);
        assertSame(ad, fiveAd.currentSession.get().ad);
    }

    @Test
    public void wonAdsAreTriedInOrderUntilOneLoads() throws Exception {
        Ad expired = new Ad(new JSONObject(TestSdk.adJson("old", "image", 0, 1000)));
        Ad unloadable = TestSdk.ad("c1");
        Ad cached = TestSdk.ad("c2");
        // Four wins in order: a fresh ad built with 1000 as its last adJson argument, a cached key
        // "gone" that isn't among cachedAds, c1 whose holder is paired with false, and c2 paired
        // with true. Only c2 becomes the session ad, so selection moved past each earlier entry.
        answer(AdCheckResponse.Type.SHOW,
                List.of(new CachedAd(new CachedAdHolder(unloadable), false), new CachedAd(new CachedAdHolder(cached), true)),
                new ShowInformation(ShowInformation.Type.FRESH_WIN, expired, null),
                new ShowInformation(ShowInformation.Type.CACHED_WIN, null, "gone"),
                new ShowInformation(ShowInformation.Type.CACHED_WIN, null, "c1"),
                new ShowInformation(ShowInformation.Type.CACHED_WIN, null, "c2"));

        assertSame(cached, fiveAd.currentSession.get().ad);
    }

    @Test
    public void anAdIsLoadedAtMostMaxLoadsTimesThenTheErrorIsSent() throws Exception {
        ShowInformation won = new ShowInformation(ShowInformation.Type.FRESH_WIN, TestSdk.ad("a1"), null);
        answer(AdCheckResponse.Type.SHOW, List.of(), won);
        // The same won ad answered a second time ends in ERROR, with an /err request carrying dc
        // 205 and c 2.
        answer(AdCheckResponse.Type.SHOW, List.of(), won);

        assertEquals(FiveAdState.ERROR, fiveAd.state);
        HttpUrl beacon = sdk.take("/err").getRequestUrl();
        assertEquals("205", beacon.queryParameter("dc"));
        assertEquals("2", beacon.queryParameter("c"));
    }

    @Test
    public void noAdFetchesOnceThenNotWithinTheRefetchInterval() throws Exception {
        // The fetch answer puts f1 in slot1 and sets refetch_interval_ms to 600000, ten minutes.
        sdk.answerFetch("{'slots':{'slot1':[" + TestSdk.adJson("f1", "image", 0, Long.MAX_VALUE) + "]},"
                + "'media_config':{'refetch_interval_ms':600000}}");
        answer(AdCheckResponse.Type.NOT_TO_SHOW, List.of());
        // NOT_TO_SHOW leads to both a fetch and an /err request in no fixed order, so both paths
        // are taken and checked with contains.
        String first = sdk.take().getRequestUrl().encodedPath() + " " + sdk.take().getRequestUrl().encodedPath();
        assertTrue(first, first.contains("/fetch") && first.contains("/err"));
        AdFetchCoordinator coordinator = sdk.params.adFetchCoordinator;
        // Polls up to 100 times 50 ms, about five seconds, for the fetch to finish.
        for (int i = 0; i < 100 && coordinator.isFetching; i++) {
            Thread.sleep(50);
        }
        assertFalse(coordinator.isFetching);
        assertEquals("f1", coordinator.cacheData.contents.ads.get(0).key.adId);
        assertEquals(600000, coordinator.cacheData.mediaConfig.refetchIntervalMillis);
        // The fetched ad and the cache index are written as files under sdk.dir.
        assertTrue(new File(sdk.dir, "f1.response.json").exists() && new File(sdk.dir, "cache.json").exists());

        // Within the interval, SUPPRESSED and an empty SHOW each send only /err.
        answer(AdCheckResponse.Type.SUPPRESSED, List.of());
        assertEquals("/err", sdk.take().getRequestUrl().encodedPath());
        answer(AdCheckResponse.Type.SHOW, List.of());
        assertEquals("/err", sdk.take().getRequestUrl().encodedPath());
        // No further request within a second, so neither answer starts another fetch inside the
        // 600000 ms interval.
        assertNull(sdk.server.takeRequest(1, java.util.concurrent.TimeUnit.SECONDS));
    }
}
