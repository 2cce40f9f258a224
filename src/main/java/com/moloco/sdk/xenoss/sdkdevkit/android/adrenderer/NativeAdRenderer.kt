/*
 * Turns a native ad's markup into parsed assets and, in the factory-made subclass, into a view.
 * load parses the markup off the main thread and reports through AdLoad.Listener. onShown fires
 * the impression trackers, handleClick fires click trackers and opens links, and destroy cancels
 * the scope. The base renderer makes no view; the one from createNativeAdRenderer asks a
 * NativeAdViewProvider for it and counts the impression when the visibility tracker first reports
 * it visible.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import android.content.Context
import android.view.View
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.AdError2
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.NativeAdErrorType
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeAdData
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// An ad that loads its markup.
interface AdLoad {
    /**
     * Reports through one of the listener's two calls, unless the scope is cancelled first.
     */
    fun load(listener: Listener)

    interface Listener {
        fun onLoad()

        fun onLoadError(error: AdError2)
    }
}

interface VastAdShowListener {
    fun onShown()

    fun onClick()

    fun onShowError(error: AdError2)

    fun onVastCompletionStatus(isCompleted: Boolean)
}

interface NativeAdShowListener : VastAdShowListener

// Makes the view of a native ad's assets; clicks on an asset come back with its id (null: the ad as a whole).
interface NativeAdViewProvider {
    fun createNativeAdView(
        context: Context,
        customUserEventBuilderService: CustomUserEventBuilderService,
        assets: NativeAdData,
        onAssetClick: (assetIndex: Int?) -> Unit,
        onVastCompletionStatus: (isCompleted: Boolean) -> Unit,
        privacyEnabled: Boolean,
        viewVisibilityTracker: ViewVisibilityTracker,
        onPrivacyClick: () -> Unit,
        onError: (AdError2, Int) -> Unit,
    ): View?

    fun destroy()
}

// A native ad's markup, loaded into its assets; it fires the impression trackers once and opens the clicked links.
open class NativeAdRenderer internal constructor(
    protected val context: Context,
    private val adm: String,
    private val scope: CoroutineScope,
    protected val externalLinkHandler: ExternalLinkHandler,
    private val persistentHttpRequest: PersistentHttpRequest,
) : AdLoad {
    /**
     * Null until a load parses the markup, and null again after a load whose markup failed to
     * parse.
     */
    var nativeAdData: NativeAdData? = null
        private set
    /**
     * Set by the first onShown and never cleared, so impression trackers are sent at most once per
     * renderer.
     */
    protected var shown = false
        private set

    override fun load(listener: AdLoad.Listener) {
        scope.launch {
            // Parsing runs on Dispatchers.Default; the result is stored and the listener called
            // back on the scope's dispatcher.
            nativeAdData = withContext(Dispatchers.Default) { NativeAdData.parse(adm) }
            if (nativeAdData != null) listener.onLoad() else listener.onLoadError(NativeAdErrorType.NATIVE_AD_PARSE_ERROR)
        }
    }

    fun onShown() {
        if (shown) return
        shown = true
        nativeAdData?.impressionTrackers?.forEach(persistentHttpRequest::send)
    }

    // The asset's own link, else the ad's; false when there is none or it can't be opened.
    fun handleClick(assetId: Int?): Boolean {
        val data = nativeAdData ?: return false
        // Example: if asset 3 has no link, the ad's own link is used; an asset id with no matching
        // asset behaves the same way.
        val link = assetId?.let { data.assets[it]?.link } ?: data.link ?: return false
        // Click trackers are sent before the link is opened, even when opening then fails.
        link.clickTrackers.forEach(persistentHttpRequest::send)
        return externalLinkHandler(link.url)
    }

    open fun createAdView(showListener: NativeAdShowListener): View? = null

    open fun destroy() {
        scope.cancel()
    }
}

/**
 * Builds the base renderer, which loads and tracks but whose createAdView returns null.
 */
object AdRendererFactory {
    fun create(
        context: Context,
        adm: String,
        scope: CoroutineScope,
        externalLinkHandler: ExternalLinkHandler,
        persistentHttpService: PersistentHttpRequest,
    ) = NativeAdRenderer(context, adm, scope, externalLinkHandler, persistentHttpService)
}

// A renderer that also makes the ad's view, with [adViewProvider]; the impression counts once the view is on screen.
fun createNativeAdRenderer(
    context: Context,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adMarkup: String,
    adViewProvider: NativeAdViewProvider,
    viewVisibilityTracker: ViewVisibilityTracker,
    externalLinkHandler: ExternalLinkHandler,
    persistentHttpRequest: PersistentHttpRequest,
): NativeAdRenderer = object : NativeAdRenderer(context, adMarkup, MainScope(), externalLinkHandler, persistentHttpRequest) {
    private var stopTracking: (() -> Unit)? = null

    override fun createAdView(showListener: NativeAdShowListener): View? {
        val data = nativeAdData ?: return null
        // The provider's callbacks route back here. A click reaches the show listener only when
        // handleClick opened a link, the privacy control is enabled only with a privacy URL, and
        // errors are passed on without their int argument.
        val view = adViewProvider.createNativeAdView(
            context = context,
            customUserEventBuilderService = customUserEventBuilderService,
            assets = data,
            onAssetClick = { if (handleClick(it)) showListener.onClick() },
            onVastCompletionStatus = showListener::onVastCompletionStatus,
            privacyEnabled = data.privacyUrl != null,
            viewVisibilityTracker = viewVisibilityTracker,
            onPrivacyClick = { data.privacyUrl?.let { externalLinkHandler(it) } },
            onError = { error, _ -> showListener.onShowError(error) },
        ) ?: return null
        // Each visible report after the first finds shown set and is ignored. So the show
        // listener's onShown fires at most once per renderer, together with the impression
        // trackers.
        stopTracking = viewVisibilityTracker.track(view) { visible ->
            if (visible && !shown) {
                onShown()
                showListener.onShown()
            }
        }
        return view
    }

    override fun destroy() {
        stopTracking?.invoke()
        adViewProvider.destroy()
        super.destroy()
    }
}
