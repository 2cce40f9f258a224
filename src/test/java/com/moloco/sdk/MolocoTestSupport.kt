/*
 * Shared helpers for the Robolectric tests. They drive the main looper until a condition holds or
 * a suspend block finishes, and run a local tracker server whose requests can be read back by
 * path. They also build bid responses, native responses and VAST markup with tracker URLs under a
 * given base, and read Compose semantics nodes and texts.
 */
package com.moloco.sdk

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

// Runs the main looper (and so Dispatchers.Main) until [done].
fun idleUntil(done: () -> Boolean) {
    // Wall-clock deadline of 10 s. The condition is checked before each step, so one that is
    // already true returns without idling.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each step advances Robolectric's main looper by 20 ms and runs whatever falls due. The
        // real 5 ms sleep that follows lets work on other threads, such as server replies,
        // progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

fun <T> await(block: suspend () -> T): T {
    // MainScope runs the block on Dispatchers.Main, which is the looper idleUntil drives.
    // getCompleted rethrows the block's exception if it failed.
    val result = MainScope().async { block() }
    idleUntil { result.isCompleted }
    // getCompleted is an experimental coroutine API.
    @Suppress("OPT_IN_USAGE")
    return result.getCompleted()
}

// A local tracker server: answers every request, or [failFirst] requests with 500.
fun trackerServer(failFirst: Int = 0) = MockWebServer().apply {
    // Shared by every dispatch. With failFirst = 2 the checks see 2 and 1 (500) and then 0 (200),
    // and after that the counter only falls further.
    var failures = failFirst
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(if (failures-- > 0) 500 else 200)
    }
    // Starting binds the server to a local port so that url() can be used.
    start()
}

/**
 * Reads count requests in arrival order, waiting up to 5 s for each. A request that never comes
 * appears as an empty path.
 */
fun MockWebServer.paths(count: Int): List<String> = List(count) { takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)?.path.orEmpty() }

/**
 * Puts adm in as the only bid of the only seat. JSONObject escapes the markup, so VAST or JSON
 * text can be passed as is.
 */
fun bidResponse(adm: String) = JSONObject().put(
    "seatbid", JSONArray().put(JSONObject().put("bid", JSONArray().put(JSONObject().put("adm", adm))))
).toString()

// A native response with title 4, icon 0, sponsor 5, description 6, rating 7, CTA 8 and, given, a main image 1 or video 3.
@JvmOverloads
fun nativeAdm(tracker: String, mainImage: String? = null, vast: String? = null, sponsor: Boolean = true): String {
    // Each asset object holds its id and a single body under its kind.
    fun asset(id: Int, kind: String, body: JSONObject) = JSONObject().put("id", id).put(kind, body)
    val assets = JSONArray()
        .put(asset(4, "title", JSONObject().put("text", "Bubble Pop")))
        .put(asset(0, "img", JSONObject().put("url", "file:///none/icon.png")).put("link", JSONObject().put("url", "https://icon.example/")))
        .put(asset(5, "data", JSONObject().put("value", "Example Games")))
        .put(asset(6, "data", JSONObject().put("value", "Pop them all")))
        .put(asset(7, "data", JSONObject().put("value", "4.5")))
        .put(asset(8, "data", JSONObject().put("value", "Install")))
    // Index 2 is the sponsor asset (id 5), so removing it leaves the other five.
    if (!sponsor) assets.remove(2)
    mainImage?.let { assets.put(asset(1, "img", JSONObject().put("url", it))) }
    vast?.let { assets.put(asset(3, "video", JSONObject().put("vasttag", it))) }
    // The ad-level link holds the store URL and the click tracker, and imptrackers holds the
    // impression pixel. The icon asset above carries its own link.
    return JSONObject().put(
        "native",
        JSONObject().put("assets", assets)
            .put("link", JSONObject().put("url", "https://store.example/app").put("clicktrackers", JSONArray().put("$tracker/click")))
            .put("imptrackers", JSONArray().put("$tracker/imp"))
    ).toString()
}

/**
 * A VAST 3.0 inline ad with an impression, start, first-quartile, midpoint and complete trackers
 * and one MP4 file, all under the tracker base.
 */
fun vast(tracker: String) = """<VAST version="3.0"><Ad><InLine><Impression>$tracker/vast-imp</Impression><Creatives><Creative><Linear>
    <TrackingEvents><Tracking event="start">$tracker/start</Tracking><Tracking event="firstQuartile">$tracker/q1</Tracking>
    <Tracking event="midpoint">$tracker/mid</Tracking><Tracking event="complete">$tracker/complete</Tracking></TrackingEvents>
    <MediaFiles><MediaFile type="video/mp4"><![CDATA[$tracker/video.mp4]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"""

// The (merged) semantics nodes of the Compose views under [view].
fun semanticsNodes(view: View): List<SemanticsNode> = when (view) {
    is ViewRootForTest -> mutableListOf<SemanticsNode>().also { nodes ->
        fun walk(node: SemanticsNode) {
            nodes += node
            node.children.forEach(::walk)
        }
        // A Compose root contributes its root node and every descendant, each parent before its
        // children.
        walk(view.semanticsOwner.rootSemanticsNode)
    }
    is ViewGroup -> (0 until view.childCount).flatMap { semanticsNodes(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Plain strings from every node's Text property; nodes without text add nothing.
 */
fun composeTexts(view: View) = semanticsNodes(view).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
