package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.ad.AdIdentifier;
import com.elvovia.ad.internal.util.AdResult;

import java.lang.ref.Reference;

/**
 * All callers for one entry share a single LoadRequest per entry. Callbacks go through the
 * main-thread handler.
 */
public final class ImageLoader {

    @NonNull public final CacheEntryMap cache;

    /* The Handler associated with the main thread */
    @NonNull public final Handler mainHandler;

    public ImageLoader(@NonNull CacheEntryMap cache) {
        this.cache = cache;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @NonNull
    public final CacheImageView loadView(@NonNull Context context, @NonNull AdIdentifier identifier) {
        CacheImageView cacheImageView = new CacheImageView(context, this, identifier);
        // Loading starts at once. The view gets the bitmap only on success, through
        // ImageViewCallback.
        cacheImageView.imageLoader.loadBitmap(cacheImageView.identifier, new ImageViewCallback(cacheImageView));
        return cacheImageView;
    }

    /* Use this method to get a Bitmap associated with the specified identifier.
     * If there is no cache entry for the identifier or the entry is closed,
     * listener.onError() will be invoked on the main thread.
     */
    public final void loadBitmap(@NonNull AdIdentifier identifier, @NonNull LoadListener listener) {
        CacheEntry entry = this.cache.getEntry(identifier);
        if (null == entry) {
            /* identifier is not in the keys of entries */
            this.mainHandler.post(new MissingEntryTask(listener));
            return;
        }
        String key = identifier.key;
        Handler handler = this.mainHandler;
        AdResult<LoadRequest> result;
        synchronized (entry.lock) {
            if (entry.closed) {
                result = AdResult.error(new AdError2(AdErrorCode.ENTRY_CLOSED));
            } else {
                // Created lazily and then reused, so concurrent callers join one request. The
                // request is bound to the main handler.
                if (null == entry.pendingLoad) {
                    entry.pendingLoad = new LoadRequest(entry, key, handler);
                }
                result = AdResult.success(entry.pendingLoad);
            }
        }
        if (!result.success) {
            this.mainHandler.post(new LoadErrorTask(listener, result));
            return;
        }
        LoadRequest loadRequest = result.value;
        Bitmap bitmap;
        // The entry lock has already been released here. The two locks are never held together in
        // this method.
        synchronized (loadRequest.lock) {
            /* A load is already in progress; the listener is notified when it finishes. */
            if (loadRequest.loading) {
                loadRequest.listeners.add(listener);
                return;
            }
            Reference<Bitmap> ref = loadRequest.bitmapRef;
            if (null != ref) {
                bitmap = ref.get();
            } else {
                bitmap = null;
            }
            // The bitmap is missing or was collected. This caller queues itself and marks the load
            // in progress, so later callers wait at the loading check instead of starting another
            // load.
            if (null == bitmap) {
                loadRequest.listeners.add(listener);
                loadRequest.bitmapRef = null;
                loadRequest.loading = true;
            }
        }
        if (null != bitmap) {
            // The listener is called directly, and the request's listeners list is left untouched.
            loadRequest.handler.post(new BitmapDeliveryTask(listener, bitmap));
            return;
        }
        /* Bitmap is not available; the stored data is loaded on the entry's handler
         * only if the entry is persistent or closed, otherwise the request stays pending.
         */
        CacheEntry loadEntry = loadRequest.entry;
        // Registering the request in pendingCallbacks means CacheEntryRemover notifies it with
        // CACHE_REMOVED if the entry is removed.
        synchronized (loadEntry.lock) {
            loadEntry.pendingCallbacks.add(loadRequest);
            if (!loadEntry.persistent && !loadEntry.closed) {
                return;
            }
        }
        loadEntry.handler.post(new EntryLoadTask(loadEntry));
    }

    /**
     * Informs whether the image could be loaded.
     * The callbacks are invoked on the main thread.
     */
    public interface LoadListener {
        /**
         * Invoked if the image is loaded successfully.
         * @param bitmap Loaded bitmap.
         */
        @UiThread
        void onBitmapLoaded(@NonNull Bitmap bitmap);
        /**
         * Invoked if failed to load a bitmap.
         */
        @UiThread
        void onError(@NonNull AdError2 error);
    }
}
