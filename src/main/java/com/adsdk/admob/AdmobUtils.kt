/*
 * Shared helpers for the adapters: a common log tag, AdError construction with one fixed domain,
 * and extraction of the placement id from the mediation server parameters.
 */
package com.adsdk.admob

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import org.json.JSONObject

object AdmobUtils {
    const val LOG_TAG = "AdmobMediationAdapter"

    @JvmStatic
    fun createError(code: Int, errorMessage: String): AdError {
        return AdError(code, errorMessage, "com.adsdk.customadapters.admob.admob2admob")
    }

    @JvmStatic
    fun parsePlacementId(config: MediationAdConfiguration): String {
        // Stays empty when the parameter is absent, is not valid JSON, or lacks placementId; for
        // example, {"placementId":"abc"} yields "abc".
        var placementId = ""
        try {
            // The server parameter is a JSON string that holds the placement id.
            val jsonParameters = config.serverParameters.getString("parameter") ?: return placementId
            val parameter = JSONObject(jsonParameters)
            placementId = parameter.getString("placementId")
        } catch (ignore: Exception) {
            // Ignore exception
        }
        return placementId
    }
}
