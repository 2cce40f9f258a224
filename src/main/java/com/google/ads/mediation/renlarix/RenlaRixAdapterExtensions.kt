/*
 * Bridges AdMob mediation requests to the RenlaRix SDK. It reads the app key, placement ID and
 * flags from server parameters, maps AdMob banner sizes, parses version strings and builds AdMob
 * errors. initializeSdkForAdLoad ties these together: it validates parameters, initializes the SDK
 * through RenlaRixHelper, then hands the placement ID to the caller's block. Lookups and parsing
 * catch any Throwable, log it through StabilityHelper, and fall back to null or 0.0.0.
 */
package com.google.ads.mediation.renlarix

import android.os.Bundle

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.VersionInfo
import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.RenlaRixBannerAd
import com.renlarix.sdk.StabilityHelper

import org.json.JSONObject

/**
 * Every error built here carries the adapter's package name as its domain, so callers choose only
 * the code and message.
 */
internal fun AdMobError(code: Int, message: String): AdError {
    return AdError(code, message, "com.google.ads.mediation.renlarix")
}

internal fun RenlaRixAdapter.getAdapterVersionInfo(): VersionInfo {
    val adapterVersion = "1.7.5.0"
    return try {
        val splitVersions = adapterVersion.split("-").first().split(".")

        if (splitVersions.size >= 4) {
            val major = splitVersions[0].toInt()
            val minor = splitVersions[1].toInt()
            val patch = splitVersions[2].toInt() * 100 + splitVersions[3].toInt()

            VersionInfo(major, minor, patch)
        } else {
            VersionInfo(0, 0, 0)
        }
    } catch (throwable: Throwable) {
        StabilityHelper.logException(this, throwable)
        VersionInfo(0, 0, 0)
    }
}

internal fun MediationConfiguration.getAppKeyOrNull(): String? {
    return getParamOrNull("appKey")
}

/**
 * Yields true only for "true" in any letter case, false for any other present value, and null only
 * when the parameter is absent.
 */
internal fun MediationAdConfiguration.getBooleanParamOrNull(paramName: String): Boolean? {
    return getParamOrNull(paramName)?.toBoolean()
}

internal fun MediationAdConfiguration.getInitiallyMutedOrNull(): Boolean? {
    return getBooleanParamOrNull("initiallyMuted")
}

internal fun AdSize.getRenlaRixAdSize(): RenlaRixBannerAd.AdSize {
    return when {
        this.width == 320 && this.height == 50 -> RenlaRixBannerAd.AdSize.BANNER_320x50
        this.width == 300 && this.height == 50 -> RenlaRixBannerAd.AdSize.BANNER_300x50
        this.width == 300 && this.height == 250 -> RenlaRixBannerAd.AdSize.BANNER_300x250
        this.width == 728 && this.height == 90 -> RenlaRixBannerAd.AdSize.BANNER_728x90
        else -> {
            // Sizes without an exact match are sorted by aspect ratio: 600x500 (1.2) maps to
            // 300x250, 970x90 (about 10.8) maps to 728x90 because it is wider than 520, and 468x60
            // (7.8) maps to 320x50. A zero height gives an infinite or NaN ratio, which is never
            // below 3.
            val rectangular = this.width / this.height.toFloat() < 3
            when {
                rectangular -> RenlaRixBannerAd.AdSize.BANNER_300x250
                this.width > 520 -> RenlaRixBannerAd.AdSize.BANNER_728x90
                else -> RenlaRixBannerAd.AdSize.BANNER_320x50
            }
        }
    }
}

internal fun RenlaRixAdapter.getRenlaRixSdkVersionInfo(): VersionInfo {
    return try {
        // Keeps the first three dotted parts of the text before any "-", so "2.4.1-beta" becomes
        // 2.4.1 and any fourth part is ignored.
        val splitVersions = RenlaRix.getSdkVersion().split("-").first().split(".")

        if (splitVersions.size >= 3) {
            val major = splitVersions[0].toInt()
            val minor = splitVersions[1].toInt()
            val patch = splitVersions[2].toInt()

            VersionInfo(major, minor, patch)
        } else {
            VersionInfo(0, 0, 0)
        }
    } catch (throwable: Throwable) {
        StabilityHelper.logException(this, throwable)
        VersionInfo(0, 0, 0)
    }
}

// Looks the key up directly, else inside the JSON held under "parameter".
private fun Bundle.getParamOrNull(paramName: String): String? {
    // A top-level key wins even when its value is not a string, and then getString yields null
    // without checking the JSON; malformed JSON is caught and logged, giving null.
    return try {
        if (containsKey(paramName)) {
            getString(paramName)
        } else {
            val paramValue = getString("parameter")
            paramValue?.let {
                val jsonObject = JSONObject(it)
                if (jsonObject.has(paramName)) jsonObject.getString(paramName) else null
            }
        }
    } catch (throwable: Throwable) {
        StabilityHelper.logException(this, throwable)
        null
    }
}

internal fun MediationAdConfiguration.getParamOrNull(paramName: String): String? {
    return try {
        // A null serverParameters bundle yields null without logging anything.
        serverParameters?.getParamOrNull(paramName)
    } catch (throwable: Throwable) {
        StabilityHelper.logException(this, throwable)
        null
    }
}

internal fun MediationAdConfiguration.getPlacementIdOrNull(): String? {
    return getParamOrNull("placementId")
}

internal fun RenlaRixAdapter.initializeSdkForAdLoad(
    adConfiguration: MediationAdConfiguration,
    adLoadCallback: MediationAdLoadCallback<*, *>,
    sdkInitSuccessBlock: (placementId: String) -> Unit
) {
    val context = adConfiguration.context

    val appKey = adConfiguration.getAppKeyOrNull()
    val placementId = adConfiguration.getPlacementIdOrNull()

    // The app key is checked first, so when both are missing the error reads "Missing App ID";
    // both cases use code 8.
    if (appKey.isNullOrBlank() || placementId.isNullOrBlank()) {
        val adError = AdMobError(
            8,
            if (appKey.isNullOrBlank()) "Missing App ID" else "Missing Placement ID"
        )
        adLoadCallback.onFailure(adError)
        return
    }

    // The early return lets placementId pass as non-null into the block, which runs only after the
    // SDK reports successful initialization.
    RenlaRixHelper.initSdk(context, appKey) { isInitialized ->
        if (isInitialized) {
            sdkInitSuccessBlock(placementId)
        } else {
            val adError = AdMobError(
                0,
                "RenlaRix SDK initialization error"
            )
            adLoadCallback.onFailure(adError)
        }
    }
}

internal fun MediationAdLoadCallback<*, *>.onAdNotFilledFailure() {
    val error = AdMobError(
        1,
        "Can't load RenlaRix Ad due no fill"
    )
    onFailure(error)
}

/**
 * Shares code 1 with the no-fill failure, so only the message tells the two apart.
 */
internal fun MediationAdLoadCallback<*, *>.onAdapterInternalFailure() {
    val error = AdMobError(
        1,
        "Can't load RenlaRix Ad internal error"
    )
    onFailure(error)
}

/**
 * Overloads the MediationConfiguration version by receiver type; both end in the private Bundle
 * lookup.
 */
internal fun MediationAdConfiguration.getAppKeyOrNull(): String? {
    return getParamOrNull("appKey")
}

internal fun MediationConfiguration.getParamOrNull(paramName: String): String? {
    return try {
        serverParameters?.getParamOrNull(paramName)
    } catch (throwable: Throwable) {
        StabilityHelper.logException(this, throwable)
        null
    }
}
