/*
 * Decodes one cache entry's bytes into a bitmap on the thread that calls it, then posts a delivery
 * or error task to the handler for each waiting listener. Both outcomes go through finish, which
 * under lock empties the listener list, records the bitmap reference and clears loading, so each
 * listener is told once.
 */
package com.elvovia.ad.internal.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.storage.CachedFile;
import com.elvovia.ad.internal.util.AdResult;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** The bitmap load of one cache entry: the listeners waiting for it and the bitmap it last decoded. */
public final class LoadRequest implements CacheEntry.EntryListener {
    @NonNull public final Object lock = new Object();
    @NonNull public final CacheEntry entry;
    @NonNull public final String key;
    /** Where the listeners are told. */
    @NonNull public final Handler handler;
    /** Protected by lock, as are the two below. */
    public boolean loading;
    /**
     * Weak, so the decoded bitmap can be reclaimed once nothing else holds it; set to null after
     * an error.
     */
    @Nullable public Reference<Bitmap> bitmapRef;
    @NonNull public List<ImageLoader.LoadListener> listeners = new ArrayList<>();

    public LoadRequest(@NonNull CacheEntry entry, @NonNull String key, @NonNull Handler handler) {
        this.entry = entry;
        this.key = key;
        this.handler = handler;
    }

    @Override
    public void onSuccess(@NonNull CachedFile file) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(file.data, 0, file.data.length);
        // decodeByteArray returns null for bytes it cannot decode; that path reports
        // IMAGE_DECODE_FAILED with the key, and no bitmap is kept.
        if (bitmap == null) {
            onError(new AdError2(AdErrorCode.IMAGE_DECODE_FAILED, key));
            return;
        }
        for (ImageLoader.LoadListener listener : finish(new WeakReference<>(bitmap))) {
            // Each task holds the strong bitmap, so it stays alive until that listener has it.
            handler.post(new BitmapDeliveryTask(listener, bitmap));
        }
    }

    @Override
    public void onError(@NonNull AdError2 error) {
        for (ImageLoader.LoadListener listener : finish(null)) {
            handler.post(new LoadErrorTask(listener, AdResult.error(error)));
        }
    }

    private List<ImageLoader.LoadListener> finish(@Nullable Reference<Bitmap> bitmapRef) {
        synchronized (lock) {
            List<ImageLoader.LoadListener> waiting = listeners;
            listeners = new ArrayList<>();
            this.bitmapRef = bitmapRef;
            loading = false;
            return waiting;
        }
    }
}
