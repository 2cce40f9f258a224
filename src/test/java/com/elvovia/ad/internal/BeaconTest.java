/*
 * Robolectric tests of beacons: an impression with its follow-up cache change and fetch, movie
 * progress beacons, the error beacon for an impression in the wrong state, and the guard against
 * starting a second fetch. setUp puts ad a1 alone into the cache store and writes its response
 * file, so tests can see both removed. paths(count) takes count requests, asserts none follows
 * within 500 ms, and sorts them so send order doesn't matter.
 */
package com.elvovia.ad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.FiveAdImpl;
import com.elvovia.ad.FiveAdState;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;
import com.elvovia.ad.internal.beacon.BeaconSet;
import com.elvovia.ad.internal.beacon.BeaconTask;
import com.elvovia.ad.internal.beacon.BeaconTypes;
import com.elvovia.ad.internal.beacon.ImpressionBeaconHandler;
import com.elvovia.ad.internal.cache.CacheData;
import com.elvovia.ad.internal.cache.CacheManager2;
import com.elvovia.ad.internal.context.AdSession;
import com.elvovia.ad.internal.context.CachedAdHolder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    TestSdk sdk;
    FiveAdImpl fiveAd;
    Ad ad;
    CacheManager2 store;

    @Before
    public void setUp() throws Exception {
        sdk = new TestSdk();
        fiveAd = sdk.fiveAd(1);
        ad = TestSdk.ad("a1");
        store = sdk.params.cacheManager.store;
        // Mutable copies, because an impression removes entries from these collections, which
        // List.of and Map.of would refuse.
        store.cacheData = new CacheData(new AdCacheContents(
                new ArrayList<>(List.of(ad)), new HashMap<>(Map.of(ad.key, 1L)), new HashMap<>()), null, 0L);
        // Present so that the impression test can check that it gets deleted.
        sdk.files.writeFile("a1.response.json", "{}".getBytes());
    }

    @After
    public void tearDown() throws Exception {
        sdk.server.shutdown();
    }

    private List<String> paths(int count) throws InterruptedException {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            paths.add(sdk.take().getRequestUrl().encodedPath());
        }
        assertNull(sdk.server.takeRequest(500, TimeUnit.MILLISECONDS));
        // Sorted order puts the two "/bcn" paths before "/fetch".
        paths.sort(null);
        return paths;
    }

    @Test
    public void impressionFiresItsBeaconsAndReplacesTheShownAd() throws Exception {
        List<String> impressions = new ArrayList<>();
        // Records each reported impression as info@timestamp.
        fiveAd.impressionTracker = (timestamp, info) -> impressions.add(info + "@" + timestamp);
        // Makes a1 the loaded ad, so the view event below counts as its impression.
        fiveAd.notifyLoaded(new CachedAdHolder(ad));
        for (BeaconTask task : new BeaconSet(ad, sdk.params, fiveAd).beacons) {
            task.onEvent(AdBeacon.EVENT_VIEW, 1234L, 0);
        }

        assertEquals(List.of("info@1234"), impressions);
        // The shown ad leaves both the ad list and the key map, and its response file is deleted.
        assertTrue(store.cacheData.contents.ads.isEmpty() && store.cacheData.contents.entriesByKey.isEmpty());
        assertFalse(new File(sdk.dir, "a1.response.json").exists());
        // the ad's impression beacon and the standard one, then a fetch to refill the cache
        assertEquals(List.of("/bcn", "/bcn", "/fetch"), paths(3));
    }

    @Test
    public void movieProgressBeaconsFireOnceEachWhenReached() throws Exception {
        // The movie takes 40000 as its adJson time; the three-quarter beacon asserted at the end
        // is 30000, that is 3/4 of 40000.
        Ad movie = new Ad(new JSONObject(TestSdk.adJson("m1", "movie", 40000, Long.MAX_VALUE)));
        BeaconSet beacons = new BeaconSet(movie, sdk.params, fiveAd);
        // Play at 20000 ms is delivered twice; only the beacons at 10000 and 20000 are reached,
        // and each fires once.
        for (int i = 0; i < 2; i++) {
            for (BeaconTask task : beacons.beacons) {
                task.onEvent(AdBeacon.EVENT_PLAY, 99L, 20000);
            }
        }

        TreeSet<String> times = new TreeSet<>();
        for (int i = 0; i < 2; i++) {
            HttpUrl beacon = sdk.take().getRequestUrl();
            // Each beacon carries ad m1, av 2, cr cm1 and the event timestamp 99 as it.
            assertEquals("m1 2 cm1 99", beacon.queryParameter("a") + " " + beacon.queryParameter("av") + " "
                    + beacon.queryParameter("cr") + " " + beacon.queryParameter("it"));
            times.add(beacon.queryParameter("bt"));
        }
        assertEquals(new TreeSet<>(List.of("10000", "20000")), times);
        assertNull(sdk.server.takeRequest(500, TimeUnit.MILLISECONDS));
        assertEquals(30000, beacons.threeQuarterBeacon.timeMs);
    }

    @Test
    public void impressionOutsideTheLoadedStateSendsTheErrorBeacon() throws Exception {
        // not loaded, with a session: the beacon names the ad and the session time
        fiveAd.currentSession.set(new AdSession(ad, System.currentTimeMillis() - 5000));
        new ImpressionBeaconHandler(fiveAd).onFired(1234L, BeaconTypes.IMPRESSION);
        RecordedRequest error = sdk.take("/err");
        HttpUrl url = error.getRequestUrl();
        assertEquals("300 5 1 1 a1 2 ca1 tk req1 slot1", String.join(" ", url.queryParameter("dc"), url.queryParameter("c"),
                url.queryParameter("af"), url.queryParameter("ss"), url.queryParameter("a"), url.queryParameter("av"),
                url.queryParameter("cr"), url.queryParameter("t"), url.queryParameter("ld"), url.queryParameter("sl")));
        // it is at least the 5000 ms since the session started.
        assertTrue(Long.parseLong(url.queryParameter("it")) >= 5000);
        assertTrue(Long.parseLong(url.queryParameter("pt")) >= System.currentTimeMillis() - 60000);
        // The body starts with the error name and the current state, NOT_LOADED.
        assertTrue(error.getBody().readUtf8().startsWith("AD_CONTROLLER_INVALID_STATE_ON_IMPRESSION: CurrentState: NOT_LOADED"));
        assertEquals(FiveAdState.ERROR, fiveAd.state);

        // loaded, but without a session: no ad and no session time
        FiveAdImpl video = sdk.fiveAd(3);
        // Forced to LOADED without a session, so the beacon has dc 301 and af 2 but no ad and no
        // session time.
        video.state = FiveAdState.LOADED;
        new ImpressionBeaconHandler(video).onFired(1234L, BeaconTypes.IMPRESSION);
        url = sdk.take("/err").getRequestUrl();
        assertEquals("301 2", url.queryParameter("dc") + " " + url.queryParameter("af"));
        assertNull(url.queryParameter("a"));
        assertNull(url.queryParameter("it"));
        // Neither error path removes a1 from the cache.
        assertEquals(1, store.cacheData.contents.ads.size());
    }

    @Test
    public void noSecondFetchStartsWhileOneRuns() throws Exception {
        // The flag is set under the coordinator's lock.
        synchronized (sdk.params.adFetchCoordinator.lock) {
            sdk.params.adFetchCoordinator.isFetching = true;
        }
        fiveAd.notifyLoaded(new CachedAdHolder(ad));
        new ImpressionBeaconHandler(fiveAd).onFired(1234L, BeaconTypes.IMPRESSION);

        // The impression still removes the ad, but no request follows within 500 ms, so no second
        // fetch starts while the flag is set.
        assertTrue(store.cacheData.contents.ads.isEmpty());
        assertNull(sdk.server.takeRequest(500, TimeUnit.MILLISECONDS));
    }
}
