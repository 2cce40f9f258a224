package com.elvovia.ad;

/** The error codes the SDK reports to the app and to the server. */
public enum FiveAdErrorCode {
    NETWORK_ERROR(1),
    NO_AD(2),
    STORAGE_ERROR(3),
    PLAYER_ERROR(4),
    INVALID_STATE(5);

    public final int value;

    FiveAdErrorCode(int value) {
        this.value = value;
    }
}
