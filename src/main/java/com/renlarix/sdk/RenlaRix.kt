package com.renlarix.sdk

import android.content.Context
import android.net.Uri
import com.renlarix.sdk.exception.BaseError
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.identity.ExtendedUserIdService
import com.renlarix.sdk.network.client.HttpClient
import com.renlarix.sdk.service.RenlaRixServices
import org.json.JSONObject

// The ad server had no ad for the request.
internal object NoFill : BaseError("No ad to show")

object RenlaRix {
    private const val SDK_VERSION = "1.7.5"

    @Volatile
    private var appKey: String? = null

    @JvmStatic
    fun getSdkVersion(): String = SDK_VERSION

    // Starts the SDK's services and registers the app key with the ad server; listener is told on the main thread.
    @JvmStatic
    fun init(context: Context, appKey: String, listener: SdkInitListener) {
        AppLifecycleHelper.init(context)
        RenlaRixServices.requireAllServices()
        HttpClient.getFlow("${RenlaRixSettings.adServerUrl}/init?app_key=${Uri.encode(appKey)}") { SuccessResult(it) }
            .collect { result ->
                if (result is SuccessResult && result.value is SuccessResult) {
                    this.appKey = appKey
                    listener.onInitSuccess()
                } else {
                    logDebug("RenlaRix init failed for app key $appKey: $result")
                    listener.onInitError()
                }
            }
    }

    // Asks the ad server for an ad with the user's ids; parse makes the ad (in the background), onResult is told on the main thread.
    internal fun <T> loadAd(
        format: String,
        placementId: String,
        extraParams: Map<String, String>,
        parse: (JSONObject) -> T,
        onResult: (Either<BaseError, T>) -> Unit
    ) {
        val appKey = appKey ?: return onResult(ErrorResult(BaseError("RenlaRix is not initialized")))
        val params = mapOf("app_key" to appKey, "placement_id" to placementId, "format" to format) + extraParams +
                (if (RenlaRixSettings.testMode) mapOf("test" to "1") else emptyMap())
        // the id params come ready for a URL
        val query = params.entries.joinToString("&") { "${it.key}=${Uri.encode(it.value)}" } +
                ExtendedUserIdService.getIdsAsHttpParams().entries.joinToString("") { "&${it.key}=${it.value}" }
        HttpClient.getFlow("${RenlaRixSettings.adServerUrl}/ad?$query") { body ->
            if (body.isEmpty()) ErrorResult(NoFill) else SuccessResult(parse(JSONObject(body)))
        }.collect { result -> onResult(result.fold({ ErrorResult(BaseError(it.toString())) }, { it })) }
    }
}

// What a banner or native ad tells while it loads and is shown.
interface RenlaRixAdListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: BaseError)
    fun onAdImpression()
    fun onAdClicked()
}
