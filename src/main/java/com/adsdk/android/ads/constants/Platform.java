/*
 * IntDef for the mediation platform; OxInterstitialAdHelper.createAd treats MAX (0) on its own and
 * every other value like ADMOB.
 */
package com.adsdk.android.ads.constants;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Define the constants for mediation platform
 */
@Retention(RetentionPolicy.SOURCE)
@IntDef(value = {
        Platform.MAX,
        Platform.ADMOB
})
public @interface Platform {

    int MAX = 0;
    int ADMOB = 1;

}
