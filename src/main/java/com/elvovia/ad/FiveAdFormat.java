package com.elvovia.ad;

public enum FiveAdFormat {
    CUSTOM_LAYOUT(1),
    VIDEO_REWARD(2);

    /** The value sent to the server. */
    public final int rawValue;

    FiveAdFormat(int rawValue) {
        this.rawValue = rawValue;
    }
}
