/*
 * Asks RenlaRix.loadAd for a "native" ad, keeps the answer JSON and, in the block given for it,
 * downloads the icon and main image bitmaps. The result callback drops the cached views and tells
 * the listener loaded or failed. Getters read the stored JSON, where an empty string counts as
 * absent, and the image and video views are built lazily from the current ad.
 * registerViewForInteraction puts click handlers on the given views and reports the impression at
 * most once per instance, even across later loads.
 */
package com.renlarix.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import com.renlarix.sdk.network.client.HttpClient
import org.json.JSONObject

// A native ad from the RenlaRix ad server: texts, icon, main image or video, click URL. The icon and
// the main image are downloaded with the ad; the impression counts when its views are registered.
class RenlaRixNativeAd(private val context: Context, private val placementId: String) {

    class Image(private val url: String?, private val width: Int?, private val height: Int?) {
        fun getUrl() = url
        fun getWidth() = width
        fun getHeight() = height
    }

    /**
     * Empty until the first answer, so before then every getter returns null or false.
     */
    private var ad = JSONObject()
    private var iconBitmap: Bitmap? = null
    private var mainImageBitmap: Bitmap? = null
    /**
     * Set by load; before that, clicks and the impression in registerViewForInteraction reach no
     * one.
     */
    private var listener: RenlaRixAdListener? = null
    private var impressionReported = false
    private val registeredViews = mutableListOf<View>()

    // made on first use after each load
    private var imageView: View? = null
        get() = field ?: mainImageBitmap?.let { ImageView(context).apply { setImageBitmap(it) } }.also { field = it }
    /**
     * The getter returns the held view or builds a VideoView from the ad's "video" string parsed
     * as a URI; with no such string it stays null and is checked again on the next get.
     */
    private var videoView: View? = null
        get() = field ?: text("video")?.let { VideoView(context).apply { setVideoURI(Uri.parse(it)) } }.also { field = it }

    fun load(listener: RenlaRixAdListener) {
        this.listener = listener
        RenlaRix.loadAd("native", placementId, emptyMap(), { json ->
            ad = json
            iconBitmap = download(getIconImage())
            mainImageBitmap = download(getMainImage())
        }) { result ->
            imageView = null
            // Cleared on failure too, so the next get builds from the current ad and bitmaps
            // rather than returning a view of an earlier ad.
            videoView = null
            result.fold(listener::onAdFailedToLoad) { listener.onAdLoaded() }
        }
    }

    /**
     * optString gives "" for a missing key, and that becomes null: {"title":""} and no title both
     * make hasTitle false.
     */
    private fun text(name: String): String? = ad.optString(name).ifEmpty { null }

    /**
     * Width and height of 0 or below count as absent: {"url":"u","width":0} gives Image("u", null,
     * null).
     */
    private fun image(name: String): Image? = ad.optJSONObject(name)?.let {
        Image(it.optString("url").ifEmpty { null }, it.optInt("width").takeIf { w -> w > 0 }, it.optInt("height").takeIf { h -> h > 0 })
    }

    private fun download(image: Image?): Bitmap? = image?.getUrl()?.let { url ->
        HttpClient.get(url).fold({ null }, { BitmapFactory.decodeByteArray(it, 0, it.size) })
    }

    fun hasTitle() = text("title") != null
    fun getTitle() = text("title")
    fun getDescriptionText() = text("description")
    fun hasCtaButtonText() = text("cta") != null
    fun getCtaButtonText() = text("cta")
    fun hasSponsoredText() = text("sponsored") != null
    fun getSponsoredText() = text("sponsored")
    /**
     * Checks only the key, so an "icon" object without a url, or one whose download failed, gives
     * true while getIconDrawable returns null.
     */
    fun hasIcon() = ad.has("icon")
    fun getIconImage() = image("icon")
    fun getIconDrawable(): Drawable? = iconBitmap?.let { BitmapDrawable(context.resources, it) }
    fun getMainImage() = image("image")
    fun getMainImageView() = imageView
    fun hasMainVideo() = ad.has("video")
    fun getMainVideoView() = videoView

    fun registerViewForInteraction(containerView: View, clickableViews: List<View>?) {
        unregisterViews()
        clickableViews.orEmpty().forEach { view ->
            view.setOnClickListener {
                // click_url is read at click time, so after a reload the same handlers open the
                // new ad's link; without one, only the click is reported.
                text("click_url")?.let { Utils.openUrl(context, it) }
                listener?.onAdClicked()
            }
            registeredViews.add(view)
        }
        if (!impressionReported) {
            impressionReported = true
            listener?.onAdImpression()
        }
    }

    fun unregisterViews() {
        registeredViews.forEach { it.setOnClickListener(null) }
        registeredViews.clear()
    }
}
