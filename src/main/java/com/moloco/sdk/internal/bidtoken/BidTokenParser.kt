/*
 * Reads the expiry time from a bid token by decoding its JWT payload on the dispatcher from
 * DispatcherHolder, and reports any error as a failure result instead of throwing.
 */
package com.moloco.sdk.internal.bidtoken

import android.util.Base64
import com.moloco.sdk.internal.Result
import com.moloco.sdk.internal.SdkError
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * BidToken parser
 */
internal class BidTokenParser : BidTokenSource {
    override suspend fun parseToken(
        bidToken: String,
    ): Result<BidTokenData, SdkError> = withContext(DispatcherHolder.get()) {
        try {
            // The JWT follows the ':' prefix; its second dot-separated chunk is the payload, in URL-safe base64
            val base64EncodedPayload = bidToken.split(":")[1].split(".")[1]
            val decodedPayload = Base64.decode(base64EncodedPayload, Base64.URL_SAFE).decodeToString()
            val jsonObj = JSONObject(decodedPayload)
            val expTime = jsonObj.getLong("exp")
            Result.Success(BidTokenData(expTime))
        } catch (e: Exception) {
            return@withContext Result.Failure(SdkError(e.toString(), -1))
        }
    }
}
