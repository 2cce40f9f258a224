/*
 * Persists each provider's latest identifier in a SharedPreferences file. Each entry is one JSON
 * string, keyed by the provider type's name, holding the mode, a one-element ids array, the params
 * hash and the store time in milliseconds. All reads and writes go through the preferences
 * closure, whose fold turns a failure into a no-op or a null. load and identifierIsOutdated read
 * the entry that store writes and clear removes.
 */
package com.renlarix.sdk.identity

import android.content.SharedPreferences
import com.renlarix.sdk.utils.SharedPreferenceFactorySharedPrefsFactoryClosure
import org.json.JSONArray
import org.json.JSONObject

// The last identifiers of each provider, kept across starts with their mode, params hash and time.
private val extUserIdPrefs = SharedPreferenceFactorySharedPrefsFactoryClosure("renlarix_ext_user_ids")

private fun edit(block: SharedPreferences.Editor.() -> Unit) =
    extUserIdPrefs().fold({}, { it.edit().apply(block).apply() })

private fun storedEntry(provider: ExtendedUserIdProvider): JSONObject? =
    extUserIdPrefs().fold({ null }, { it.getString(provider.providerType.name, null)?.let(::JSONObject) })

internal fun storeExtUserIdInPrefs(
    provider: ExtendedUserIdProvider,
    mode: ExtendedUserIdProviderMode,
    userIdentifier: String,
    validParamsHash: String
) {
    // Example: storing "abc" in MANAGED mode writes
    // {"mode":"MANAGED","ids":["abc"],"hash":…,"time":…}.
    val entry = JSONObject().put("mode", mode.name).put("ids", JSONArray().put(userIdentifier))
        .put("hash", validParamsHash).put("time", System.currentTimeMillis())
    edit { putString(provider.providerType.name, entry.toString()) }
}

internal fun clearExtUserIdFromPrefs(provider: ExtendedUserIdProvider) = edit { remove(provider.providerType.name) }

internal fun loadExtUserIdFromPrefs(provider: ExtendedUserIdProvider): Triple<ExtendedUserIdProviderMode, List<String>, String>? =
    storedEntry(provider)?.let { entry ->
        val ids = entry.getJSONArray("ids")
        // An entry that lacks one of these keys, or holds an unknown mode, makes the JSON getters
        // or valueOf throw here.
        Triple(ExtendedUserIdProviderMode.valueOf(entry.getString("mode")), List(ids.length()) { ids.getString(it) }, entry.getString("hash"))
    }

// Outdated: nothing stored, or stored at least thresholdMillis ago
internal fun identifierIsOutdated(provider: ExtendedUserIdProvider, thresholdMillis: Long): Boolean =
    storedEntry(provider)?.let { System.currentTimeMillis() - it.getLong("time") >= thresholdMillis } ?: true
