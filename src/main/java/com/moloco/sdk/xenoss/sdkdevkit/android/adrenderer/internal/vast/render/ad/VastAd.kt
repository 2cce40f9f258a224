package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad

import android.content.Context
import android.util.Xml
import com.moloco.sdk.service_locator.ServiceLocator
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.AdError2
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.RendererError
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import java.io.IOException
import java.io.StringReader
import kotlinx.coroutines.flow.StateFlow
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Error holds an AdError2; the RendererError values used here are passed as one.
 */
sealed class VastAdState {
    object Loading : VastAdState()

    object NotCompleted : VastAdState()

    object Completed : VastAdState()

    class Error(val error: AdError2) : VastAdState()
}

// The linear creative of a VAST document: its first media file and its trackers.
internal class VastLinear(
    val mediaUrl: String,
    val impressions: List<String>,
    val events: Map<String, List<String>>,
    val clickTrackers: List<String>,
    val errors: List<String>,
)

// null when the document has no media file or is no XML.
internal fun parseVast(xml: String): VastLinear? = try {
    val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
    var media: String? = null
    val impressions = mutableListOf<String>()
    val events = mutableMapOf<String, MutableList<String>>()
    val clickTrackers = mutableListOf<String>()
    val errors = mutableListOf<String>()
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
        // Only start tags matter; the text of the tags that are kept is read with nextText.
        if (parser.eventType != XmlPullParser.START_TAG) continue
        // Tags are matched at any depth, so every Impression and tracker in the document is
        // collected, but only the first MediaFile is kept. A Tracking tag without an event
        // attribute is grouped under a null key. nextText throws when a tag holds child elements,
        // which makes the whole result null.
        when (parser.name) {
            "Impression" -> impressions += parser.nextText().trim()
            "Tracking" -> events.getOrPut(parser.getAttributeValue(null, "event")) { mutableListOf() } += parser.nextText().trim()
            "MediaFile" -> parser.nextText().trim().let { if (media == null) media = it }
            "ClickTracking" -> clickTrackers += parser.nextText().trim()
            "Error" -> errors += parser.nextText().trim()
        }
    }
    /**
     * An empty first MediaFile gives null even when a later one has a URL.
     */
    media?.takeIf { it.isNotEmpty() }?.let { VastLinear(it, impressions, events, clickTrackers, errors) }
} catch (e: XmlPullParserException) {
    null
} catch (e: IOException) {
    null
}

// An ad whose markup is a VAST document: loaded once the document has a media file.
internal fun vastMarkupLoad(adm: String) = object : AdLoad {
    override fun load(listener: AdLoad.Listener) {
        // Loading only checks that the markup parses; the media itself is not fetched.
        if (parseVast(adm) != null) listener.onLoad() else listener.onLoadError(RendererError.VAST_PARSE_ERROR)
    }
}

// A VAST video ad: [start] reads the document and hands its linear creative to [viewModel], which plays it.
class VastAd internal constructor(private val vastXml: String, val viewModel: VastAdViewModel) {
    val state: StateFlow<VastAdState> = viewModel.vastState

    fun start() {
        val linear = parseVast(vastXml)
        // The markup is parsed again here, on the caller's thread.
        if (linear == null) viewModel.vastState.value = VastAdState.Error(RendererError.VAST_PARSE_ERROR) else viewModel.play(linear)
    }

    fun destroy() = viewModel.destroy()
}

object VastAdFactory {
    // The flags and delays after [mute] are for the full-screen player; a native video leaves them unset.
    fun create(
        vastXml: String,
        externalLinkHandler: ExternalLinkHandler,
        context: Context,
        customUserEventBuilderService: CustomUserEventBuilderService,
        mute: Boolean,
        overrideLinearGoNextActionEnabled: Boolean,
        linearGoNextActionEnabledDelaySeconds: Int,
        companionGoNextActionDelaySeconds: Int,
        decLoopCount: Int,
        autoStoreOnSkip: Boolean,
        autoStoreOnComplete: Boolean,
    ): VastAd {
        // init comes first because persistentHttpRequest is read from ServiceLocator right after
        // it.
        ServiceLocator.init(context)
        val trackers = ServiceLocator.persistentHttpRequest
        return VastAd(vastXml, VastAdViewModel(assetPathProvider = { it }, getUrlProvider = trackers::send, postUrlProvider = null, mute = mute))
    }
}
