/*
 * Exposes a given drawable, URI and scale unchanged as an AdMob NativeAd.Image; the native ad
 * mapper builds one for the ad icon, with scale 1.0.
 */
package com.google.ads.mediation.renlarix.nativead

import android.graphics.drawable.Drawable
import android.net.Uri

import com.google.android.gms.ads.formats.NativeAd

/**
 * RenlaRix wrapper implementation for NativeAd.Image
 */
class RenlaRixNativeMappedImage(private val mDrawable: Drawable, private val mUri: Uri, private val scale: Double) :
    NativeAd.Image() {
    override fun getDrawable(): Drawable {
        return mDrawable
    }

    override fun getUri(): Uri {
        return mUri
    }

    override fun getScale(): Double = scale
}
