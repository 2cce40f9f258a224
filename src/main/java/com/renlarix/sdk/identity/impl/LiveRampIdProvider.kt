/*
 * Configures the provider base for LiveRamp: its type, its parameter name, the SDK_INIT trigger
 * signal, its refresh timings and how it fetches an id. Requests are allowed only while the
 * provider is enabled and in MANAGED mode. The refresh delay and the staleness threshold are both
 * one day, 86,400,000 ms.
 */
package com.renlarix.sdk.identity.impl

import android.content.Context
import android.net.Uri
import com.renlarix.sdk.RenlaRixSettings
import com.renlarix.sdk.exception.BaseError
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.identity.BaseProvider
import com.renlarix.sdk.identity.ExtendedUserIdProvider
import com.renlarix.sdk.identity.ExtendedUserIdProviderMode
import com.renlarix.sdk.identity.ExtendedUserIdProviderType
import com.renlarix.sdk.identity.IdentifierUpdateSignal
import com.renlarix.sdk.network.client.HttpClient
import com.renlarix.sdk.rx.Flow
import org.json.JSONObject
import java.util.concurrent.TimeUnit

// The user's LiveRamp id, fetched from LiveRamp's id server for the app's LiveRamp id and refreshed daily.
class LiveRampIdProvider(
    override val context: Context,
    override val onIdentifierUpdated: (ExtendedUserIdProvider) -> Unit,
    private val appId: String
) : BaseProvider() {
    override val providerType = ExtendedUserIdProviderType.LIVERAMP
    override val TAG = "LiveRamp"
    override val httpParamName = "lr_envelope"
    override val triggerSignals = setOf(IdentifierUpdateSignal.SDK_INIT)
    override val refreshTimerDelayMillis = TimeUnit.DAYS.toMillis(1)
    override val refreshThresholdMillis = TimeUnit.DAYS.toMillis(1)
    override val freshRequestParams: List<String>
        get() = listOf("pid=" + Uri.encode(appId))

    override fun isAllowedToSendRequest() = isEnabled && mode == ExtendedUserIdProviderMode.MANAGED

    /**
     * Example: params [pid=x] give <liveRampUrl>?pid=x. Params are joined as given, so they must
     * already be encoded.
     */
    override fun identifierRequestUrl(params: List<String>) = RenlaRixSettings.liveRampUrl + "?" + params.joinToString("&")

    override fun apiRequestFlow(params: List<String>): Flow<Either<BaseError, String>> =
        HttpClient.getFlow(identifierRequestUrl(params)) { SuccessResult(JSONObject(it).getString("id")) }
}
