/*
 * Delivers a decoded bitmap to one load listener when run; LoadRequest posts one per waiting
 * listener, so the call happens on its handler's thread.
 */
package com.elvovia.ad.internal.cache;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public final class BitmapDeliveryTask implements Runnable {
    @NonNull public final ImageLoader.LoadListener listener;
    @NonNull public final Bitmap bitmap;

    public BitmapDeliveryTask(@NonNull ImageLoader.LoadListener listener, @NonNull Bitmap bitmap) {
        this.listener = listener;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        listener.onBitmapLoaded(bitmap);
    }
}
