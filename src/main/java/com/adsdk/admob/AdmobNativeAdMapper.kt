/*
 * Copies a loaded Google NativeAd into a UnifiedNativeAdMapper so the mediation layer can render
 * it. All copying happens once in init: text assets are taken only when non-null, the icon is
 * rewrapped as DrawableImage, and the first image and the AdChoices info become new views built
 * with the given context. Assets left unset stay at the mapper's defaults. Click handling and
 * impression recording stay with the Google Mobile Ads SDK.
 */
package com.adsdk.admob

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.nativead.NativeAd

class AdmobNativeAdMapper(nativeAd: NativeAd, ctx: Context) : UnifiedNativeAdMapper() {

    /** Context used to create the asset views.  */
    private val context: Context

    /**
     * Copies the assets of the loaded ad into this mapper.
     */
    init {
        // Must be set before populateMedia and populateAdChoices run, since both create views with
        // this context.
        context = ctx
        setExtras(nativeAd.extras)
        if (nativeAd.headline != null) {
            headline = nativeAd.headline
        }
        if (nativeAd.body != null) {
            body = nativeAd.body
        }
        if (nativeAd.callToAction != null) {
            callToAction = nativeAd.callToAction
        }
        if (nativeAd.icon != null) {
            val drawable = nativeAd.icon.drawable
            val uri = nativeAd.icon.uri
            // The icon is copied only when both its drawable and its uri are present; otherwise no
            // icon is set.
            if (drawable != null && uri != null) {
                icon = DrawableImage(drawable, uri, nativeAd.icon.scale)
            }
        }
        if (nativeAd.starRating != null) {
            starRating = nativeAd.starRating
        }
        if (nativeAd.advertiser != null) {
            advertiser = nativeAd.advertiser
        }
        if (nativeAd.price != null) {
            price = nativeAd.price
        }
        if (nativeAd.store != null) {
            store = nativeAd.store
        }

        populateMedia(nativeAd)

        // Render the AdChoices content as an ImageView, or as a TextView when no image is given.
        populateAdChoices(nativeAd)

        // Clicks and impressions are left to the Google Mobile Ads SDK.
        overrideClickHandling = false
        overrideImpressionRecording = false
    }

    fun populateAdChoices(ad: NativeAd) {
        val text = ad.adChoicesInfo?.text
        val images = ad.adChoicesInfo?.images
        // An image takes priority over text: if an image list exists but its first drawable is
        // null, no AdChoices content is set, even when text is available.
        if (images != null && !images.isEmpty()) {
            val image = images[0]
            val adChoicesIcon = ImageView(context)
            val drawable = image.drawable
            if (drawable != null) {
                adChoicesIcon.setImageDrawable(drawable)
                adChoicesContent = adChoicesIcon
            }
        } else {
            if (text != null && !text.isEmpty()) {
                val adChoicesText = TextView(context)
                adChoicesText.text = text
                adChoicesContent = adChoicesText
            }
        }
    }

    fun populateMedia(ad: NativeAd) {
        val images = ad.images
        // With no images, mediaView and the aspect ratio keep their defaults.
        if (images.isEmpty()) {
            return
        }

        // We show the first image from the images list.
        val image = images[0]
        val mediaContent = ImageView(context)
        val drawable = image.drawable
        if (drawable != null) {
            mediaContent.setImageDrawable(drawable)
            mediaView = mediaContent
            // Width over height of the drawable's intrinsic size; for example, a 1200 by 628 image
            // gives about 1.91.
            mediaContentAspectRatio = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight
        }
    }

    /**
     * Adapts a fixed drawable, uri and scale to the legacy Image type; each getter returns its
     * value unchanged.
     */
    class DrawableImage(private val drawableValue: Drawable,
                        private val imageUri: Uri,
                        private val scaleValue: Double) : com.google.android.gms.ads.formats.NativeAd.Image() {
        override fun getDrawable(): Drawable {
            return drawableValue
        }

        override fun getScale(): Double {
            return scaleValue
        }

        override fun getUri(): Uri {
            return imageUri
        }
    }

}
