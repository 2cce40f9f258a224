/*
 * Source-retained IntDef of six int constants, 1 through 6, so lint can check that an int
 * annotated with @CountedEvents takes only one of these values.
 */
package com.adsdk.android.ads.constants;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Define constants for custom counted values
 */
@Retention(RetentionPolicy.SOURCE)
@IntDef(value = {
        CountedEvents.TOP10,
        CountedEvents.TOP20,
        CountedEvents.TOP30,
        CountedEvents.TOP40,
        CountedEvents.TOP50,
        CountedEvents.TOP60
})
public @interface CountedEvents {
    int TOP10 = 1;
    int TOP20 = 2;
    int TOP30 = 3;
    int TOP40 = 4;
    int TOP50 = 5;
    int TOP60 = 6;
}
