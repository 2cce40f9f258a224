package com.moloco.sdk.internal.ortb.model

import org.json.JSONException
import org.json.JSONObject

class Bid(val adm: String, val ext: BidExt?, val iconUrl: String?, val iconMetadata: String?)

class BidExt(val bidMetadata: BidMetadata?)

// The bid's "sdk_metadata" object, kept as the bidder sent it.
class BidMetadata(val json: String)

// The first bid of an OpenRTB bid response; null when the response holds none.
internal fun parseBidResponse(json: String): Bid? = try {
    val bid = JSONObject(json).getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0)
    val ext = bid.optJSONObject("ext")
    val icon = ext?.optJSONObject("icon")
    Bid(
        adm = bid.getString("adm"),
        ext = ext?.let { BidExt(it.optJSONObject("sdk_metadata")?.let { metadata -> BidMetadata(metadata.toString()) }) },
        iconUrl = icon?.optString("url")?.takeIf { it.isNotEmpty() },
        iconMetadata = icon?.optJSONObject("metadata")?.toString(),
    )
} catch (e: JSONException) {
    null
}
