package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

/** An ad request: its id, its slot, its format (1, 2 inline and interstitial; 3, 4 video) and whether it is a check. */
public final class AdRequestContext {
    @NonNull public final String requestId;
    @NonNull public final String slotId;
    public final int formatType;
    public final boolean needsCheck;

    public AdRequestContext(@NonNull String requestId, @NonNull String slotId, int formatType, boolean needsCheck) {
        this.requestId = requestId;
        this.slotId = slotId;
        this.formatType = formatType;
        this.needsCheck = needsCheck;
    }
}
