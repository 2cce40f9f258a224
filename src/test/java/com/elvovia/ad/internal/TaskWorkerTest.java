/*
 * Runs the SDK's background tasks against a local HTTPS server built by TestSdk and checks what
 * they send, how often they are retried and what state they leave. Each test enqueues a task on
 * sdk.params.taskRunner and reads requests with sdk.take(path). Retry gaps are crossed by
 * advancing Robolectric's system clock; advance() first waits until the worker thread has
 * something scheduled. assertNoRetry() ends each test by moving time on and expecting no further
 * request.
 */
package com.elvovia.ad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.elvovia.ad.internal.bgtask.UrlPingTask;
import com.elvovia.ad.internal.bgtask.UserAttributeUploadTask;
import com.elvovia.ad.internal.media_user_attribute.UserAttribute;
import com.elvovia.ad.internal.media_user_attribute.UserAttributes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.QueueDispatcher;

// The SDK's classes are instrumented so that their clock is Robolectric's, which the tests move.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.elvovia")
public class TaskWorkerTest {
    TestSdk sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new TestSdk();
        // A QueueDispatcher replaces TestSdk's fetch-answering one, so answers come from enqueue()
        // in order unless a test sets another.
        sdk.server.setDispatcher(new QueueDispatcher());
    }

    @After
    public void tearDown() throws Exception {
        sdk.server.shutdown();
    }

    /** Waits until the worker has scheduled its next run, then moves the clock on. */
    private void advance(long seconds) throws InterruptedException {
        // The worker's looper belongs to its HandlerThread; a zero next-task time means nothing is
        // scheduled yet, so the loop polls up to 500 times, about 5 s.
        ShadowLooper worker = shadowOf(sdk.params.taskRunner.worker.handlerThread.getLooper());
        for (int i = 0; i < 500 && worker.getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(10);
        }
        // Moving the clock only after the retry is scheduled keeps the jump from landing before
        // its delay is set.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    /** Moves the clock on by minutes and checks that no task is retried. */
    private void assertNoRetry(long minutes) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
        // Waits 500 ms of real time for a request that should not come.
        assertNull(sdk.server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void pingIsSentAndRetriedUntilItGoesThrough() throws Exception {
        // A 500 answer makes the first ping fail; the second, default 200 answer lets the retry
        // succeed.
        sdk.server.enqueue(new MockResponse().setResponseCode(500));
        sdk.server.enqueue(new MockResponse());
        sdk.params.taskRunner.enqueue(new UrlPingTask("https://127.0.0.1/ping?id=1", sdk.http));

        assertEquals("id=1", sdk.take("/ping").getRequestUrl().query());
        // 61 s is past the 60 s first retry delay that the next test pins down.
        advance(61);
        assertEquals("id=1", sdk.take("/ping").getRequestUrl().query());
        assertNoRetry(10);
    }

    @Test
    public void aFailingTaskIsRetriedThreeTimesAfterOneTwoAndFourMinutes() throws Exception {
        // Five 503 answers: one for the first try, three for retries, and one spare that
        // assertNoRetry shows is never asked for.
        for (int i = 0; i < 5; i++) {
            sdk.server.enqueue(new MockResponse().setResponseCode(503));
        }
        sdk.params.taskRunner.enqueue(new UrlPingTask("https://127.0.0.1/ping", sdk.http));
        sdk.take("/ping");
        // Each gap is checked from both sides: 2 s short of the delay there is no request, then 3
        // s more puts the clock 1 s past it and the retry arrives.
        for (long delay : new long[] {60, 120, 240}) {
            advance(delay - 2);
            assertNull(sdk.server.takeRequest(500, TimeUnit.MILLISECONDS));
            advance(3);
            sdk.take("/ping");
        }
        // After the third retry the task is expected to be dropped, so 20 minutes bring no fourth
        // request.
        assertNoRetry(20);
    }

    @Test
    public void aFetchThatThrowsIsDroppedAndFreesTheFetchFlag() throws Exception {
        // The fetch answer is not JSON, so the task cannot parse what it gets back.
        sdk.answerFetch("not json");
        AdFetchCoordinator coordinator = sdk.params.adFetchCoordinator;
        // The flag is set under the coordinator's lock, as during a fetch in flight, so the test
        // can see the task clear it.
        synchronized (coordinator.lock) {
            coordinator.isFetching = true;
        }
        // Arguments come from the coordinator's own fields; the 4 is what the request carries as
        // parameter r.
        sdk.params.taskRunner.enqueue(new FetchAdTask(coordinator.appContext, coordinator.adConfigHolder, 5,
                coordinator.cacheManager, sdk.http, coordinator.eventReporter, sdk.params, 4, coordinator));

        assertEquals("4", sdk.take("/fetch").getRequestUrl().queryParameter("r"));
        // Polls for up to 2 s while the task clears the flag on its own thread.
        for (int i = 0; i < 100 && coordinator.isFetching; i++) {
            Thread.sleep(20);
        }
        assertFalse(coordinator.isFetching);
        assertNoRetry(5);
    }

    @Test
    public void userAttributesGoToTheDataHostAndAreSavedEvenWithoutTheStorageThread() throws Exception {
        UserAttributes attributes = new UserAttributes(List.of(new UserAttribute("age", "30")));
        sdk.server.enqueue(new MockResponse());
        sdk.params.taskRunner.enqueue(new UserAttributeUploadTask(attributes, sdk.params.adConfigHolder, sdk.http, sdk.storage));

        HttpUrl upload = sdk.take("/mua").getRequestUrl();
        // The upload carries the app id from AdConfigHolder as i, and the first key and value as
        // k0 and v0.
        assertEquals("app1 age 30", upload.queryParameter("i") + " " + upload.queryParameter("k0") + " " + upload.queryParameter("v0"));
        File saved = new File(sdk.dir, "user_attributes.json");
        // The file appears on the storage thread, so the test polls for it for up to 2 s.
        for (int i = 0; i < 100 && !saved.exists(); i++) {
            Thread.sleep(20);
        }
        // Saved as a JSON array of objects with k and v fields.
        assertEquals("[{\"k\":\"age\",\"v\":\"30\"}]", new String(Files.readAllBytes(saved.toPath())));

        // with the storage thread gone the attributes are kept in memory and the upload still counts as done
        sdk.storage.looperProvider.quit();
        // join() waits for the thread to stop before the second upload is enqueued.
        sdk.storage.looperProvider.join();
        sdk.server.enqueue(new MockResponse());
        sdk.params.taskRunner.enqueue(new UserAttributeUploadTask(attributes, sdk.params.adConfigHolder, sdk.http, sdk.storage));
        sdk.take("/mua");
        // No retry within 2 minutes shows the upload was counted as done.
        assertNoRetry(2);
    }
}
