package com.renlarix.sdk

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

// A banner from the RenlaRix ad server: its HTML in a WebView; a link the user follows opens in the browser.
class RenlaRixBannerAd(private val context: Context, private val placementId: String, private val adSize: AdSize) {

    enum class AdSize(val width: Int, val height: Int) {
        BANNER_320x50(320, 50),
        BANNER_300x50(300, 50),
        BANNER_300x250(300, 250),
        BANNER_728x90(728, 90)
    }

    var view: WebView? = null
        private set

    fun load(listener: RenlaRixAdListener) {
        // The size goes to the server as, for example, "320x50". The html field of the response is
        // the banner markup.
        RenlaRix.loadAd("banner", placementId, mapOf("size" to "${adSize.width}x${adSize.height}"), { it.getString("html") }) { result ->
            result.fold(listener::onAdFailedToLoad) { html ->
                view = createView(html, listener)
                listener.onAdLoaded()
            }
        }
    }

    private fun createView(html: String, listener: RenlaRixAdListener) = WebView(context).apply {
        val density = context.resources.displayMetrics.density
        // Sizes are in dp: 320x50 at density 2.75 gives 880x137 pixels, with 137.5 truncated.
        layoutParams = ViewGroup.LayoutParams((adSize.width * density).toInt(), (adSize.height * density).toInt())
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // a redirect or a frame's own navigation without a tap stays in the banner
                if (!request.hasGesture()) return false
                Utils.openUrl(context, request.url.toString())
                listener.onAdClicked()
                // true stops the WebView from loading the link itself.
                return true
            }
        }
        // the impression counts once the banner is on screen
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Removed on the first attach, so a later re-attach of the banner reports no
                // second impression.
                v.removeOnAttachStateChangeListener(this)
                listener.onAdImpression()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
        // The base URL lets relative links in the markup resolve against the ad server.
        loadDataWithBaseURL(RenlaRixSettings.adServerUrl, html, "text/html", "UTF-8", null)
    }
}
