/*
 * Keeps only the application context, so holding it does not keep a passed activity alive.
 */
package com.elvovia.ad.internal.context;

import android.content.Context;

import androidx.annotation.NonNull;

/** The app the SDK runs in. */
public final class AppContext {
    @NonNull public final Context context;

    public AppContext(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }
}
