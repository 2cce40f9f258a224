package com.elvovia.ad.internal.util;

/** The wall clock the SDK schedules by. */
public final class Clock {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
