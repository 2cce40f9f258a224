package com.moloco.sdk.internal.bidtoken

import android.os.Build
import android.util.Base64
import com.moloco.sdk.internal.Result
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.Clock
import org.json.JSONObject

/**
 * The bid token the SDK hands to mediation: an unsigned JWT with the device's signals, after a "v1:" prefix.
 * One token is reused until its expiry passes.
 */
internal class ClientBidTokenService(private val parser: BidTokenSource = BidTokenParser()) {
    private var token: String? = null

    suspend fun bidToken(): String {
        token?.let {
            val data = parser.parseToken(it)
            // expTime is in seconds and Clock.now() in milliseconds, hence the * 1000. A stored
            // token that fails to parse is replaced, not returned.
            if (data is Result.Success && data.value.expTime * 1000 > Clock.now()) return it
        }
        // exp is in seconds: a now() of 5_000_000 ms gives 5_000 + 3_600 = 8_600, one hour ahead.
        val payload = JSONObject()
            .put("exp", Clock.now() / 1000 + TOKEN_LIFETIME_SECONDS)
            .put("os", "android")
            .put("osv", Build.VERSION.RELEASE)
            .put("model", Build.MODEL)
        // Header and payload are URL-safe Base64 on one line, with padding kept. The part after
        // the last dot is empty because alg is none.
        return "v1:${encode(JSONObject().put("alg", "none").put("typ", "JWT"))}.${encode(payload)}.".also { token = it }
    }

    private fun encode(json: JSONObject) = Base64.encodeToString(json.toString().toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE)

    private companion object {
        const val TOKEN_LIFETIME_SECONDS = 3600L
    }
}
