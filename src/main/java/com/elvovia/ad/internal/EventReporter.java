package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

/** Told of the errors of the SDK's own requests, such as a failed ad fetch. */
public interface EventReporter {
    void report(@NonNull AdError2 error);
}
