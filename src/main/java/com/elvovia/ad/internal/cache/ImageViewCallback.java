/*
 * Shows a loaded bitmap on its CacheImageView; ImageLoader.loadView creates one for each view it
 * loads.
 */
package com.elvovia.ad.internal.cache;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.elvovia.ad.internal.AdError2;

public final class ImageViewCallback implements ImageLoader.LoadListener {

    @NonNull
    public final CacheImageView view;

    public ImageViewCallback(@NonNull CacheImageView cacheImageView) {
        this.view = cacheImageView;
    }

    @UiThread
    @Override
    public final void onBitmapLoaded(@NonNull Bitmap bitmap) {
        this.view.setImageBitmap(bitmap);
    }

    /**
     * Errors are ignored, so the view keeps whatever image it already had.
     */
    @UiThread
    @Override
    public final void onError(@NonNull AdError2 error) {}
}
