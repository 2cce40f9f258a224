/*
 * Holds the ImageLoader and ad identifier that an image view needs to get its cached image; the
 * view does no loading itself, and the context goes straight to ImageView.
 */
package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.AdIdentifier;

/** An ImageView showing a cached image, once ImageLoader has loaded it. */
public final class CacheImageView extends ImageView {
    @NonNull public final ImageLoader imageLoader;
    @NonNull public final AdIdentifier identifier;

    public CacheImageView(@NonNull Context context, @NonNull ImageLoader imageLoader, @NonNull AdIdentifier identifier) {
        super(context);
        this.imageLoader = imageLoader;
        this.identifier = identifier;
    }
}
