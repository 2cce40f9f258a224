package com.elvovia.ad;

import android.util.Log;

import androidx.annotation.NonNull;

/** Reports an exception the SDK caught and went on from. */
public final class ErrorReporter {
    public static void report(@NonNull Throwable e) {
        Log.e("FiveAd", "caught exception", e);
    }
}
