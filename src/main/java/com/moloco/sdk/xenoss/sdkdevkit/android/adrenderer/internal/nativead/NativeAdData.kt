/*
 * Parses a native ad's JSON markup into typed assets, links and tracker lists. parse is
 * all-or-nothing: any JSONException, whether from malformed JSON or a missing required field,
 * makes it return null instead of partial data. The small helpers treat an absent array as empty.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// One asset of an OpenRTB Native 1.2 response, by its kind.
sealed class NativeAdAsset(val assetId: Int, val link: Link?) {
    class Title(assetId: Int, link: Link?, val text: String) : NativeAdAsset(assetId, link)

    class Image(assetId: Int, link: Link?, val url: String) : NativeAdAsset(assetId, link)

    class Video(assetId: Int, link: Link?, val vastXml: String) : NativeAdAsset(assetId, link)

    class Data(assetId: Int, link: Link?, val value: String) : NativeAdAsset(assetId, link)

    class Link(val url: String, val clickTrackers: List<String>)
}

// A native ad's markup: its assets by id, the ad's own link, its impression trackers and privacy page.
class NativeAdData(
    val assets: Map<Int, NativeAdAsset>,
    val link: NativeAdAsset.Link?,
    val impressionTrackers: List<String>,
    val privacyUrl: String?,
) {
    companion object {
        // null when the markup is no native response.
        fun parse(adm: String): NativeAdData? = try {
            // Accepts the response both wrapped in a "native" object and bare.
            val json = JSONObject(adm).let { it.optJSONObject("native") ?: it }
            // Each asset needs an integer id and, under its kind's key, the required string.
            // Assets with none of the four keys are dropped rather than failing the parse.
            val assets = json.getJSONArray("assets").objects().mapNotNull { asset ->
                val id = asset.getInt("id")
                val link = link(asset.optJSONObject("link"))
                when {
                    asset.has("title") -> NativeAdAsset.Title(id, link, asset.getJSONObject("title").getString("text"))
                    asset.has("img") -> NativeAdAsset.Image(id, link, asset.getJSONObject("img").getString("url"))
                    asset.has("video") -> NativeAdAsset.Video(id, link, asset.getJSONObject("video").getString("vasttag"))
                    asset.has("data") -> NativeAdAsset.Data(id, link, asset.getJSONObject("data").getString("value"))
                    else -> null
                }
            }
            // Impression pixels: "imptrackers" and the image event trackers of the impression event.
            val pixels = json.optJSONArray("eventtrackers").objects()
                .filter { it.optInt("event") == 1 && it.optInt("method") == 1 }
                .map { it.getString("url") }
            // Assets are keyed by id, and with duplicate ids the last one is kept. An absent
            // privacy field reads as an empty string and becomes null.
            NativeAdData(
                assets = assets.associateBy { it.assetId },
                link = link(json.optJSONObject("link")),
                impressionTrackers = json.optJSONArray("imptrackers").strings() + pixels,
                privacyUrl = json.optString("privacy").takeIf { it.isNotEmpty() },
            )
        } catch (e: JSONException) {
            null
        }

        /**
         * A link object needs a url; its click trackers default to an empty list.
         */
        private fun link(json: JSONObject?) = json?.let { NativeAdAsset.Link(it.getString("url"), it.optJSONArray("clicktrackers").strings()) }

        /**
         * Every entry must be an object, else the parse fails.
         */
        private fun JSONArray?.objects() = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

        private fun JSONArray?.strings() = if (this == null) emptyList() else (0 until length()).map { getString(it) }
    }
}
