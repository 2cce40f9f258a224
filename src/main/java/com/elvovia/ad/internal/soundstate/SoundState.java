package com.elvovia.ad.internal.soundstate;

/** Whether an ad plays with sound. */
public enum SoundState {
    ACTIVE,
    INACTIVE;

    public boolean isActive() {
        return this == ACTIVE;
    }
}
