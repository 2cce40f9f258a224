/*
 * Source-retained IntDef of keyword bit flags: each type has its own bit, so types can be combined
 * with | and tested with &.
 */
package com.adsdk.android.ads.constants;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Define constants for custom keywords
 */

@Retention(RetentionPolicy.SOURCE)
@IntDef(value = {
        OxKeywordType.NONE,
        OxKeywordType.CHANNEL,
        OxKeywordType.CAMPAIGN,
        OxKeywordType.USER_GROUP,
        OxKeywordType.DEEP_USER,
        OxKeywordType.AD_LTV,
        OxKeywordType.IS_NEW_USER,
        OxKeywordType.ALL
})
public @interface OxKeywordType {


    int NONE = 0;

    int CHANNEL = 1 << 0;

    int CAMPAIGN = 1 << 1;

    int USER_GROUP = 1 << 2;

    int DEEP_USER = 1 << 3;

    int AD_LTV = 1 << 4;

    int IS_NEW_USER = 1 << 5;

    // ORs all six bits, 1+2+4+8+16+32 = 63, while NONE is 0 with no bit set.
    int ALL = CHANNEL | CAMPAIGN | USER_GROUP | DEEP_USER | AD_LTV | IS_NEW_USER;
}
