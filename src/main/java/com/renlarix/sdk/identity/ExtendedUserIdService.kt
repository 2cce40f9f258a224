/*
 * Collects user identifiers from two built-in providers and from per-partner generic EID values,
 * and merges them into one map of HTTP params. Direct user id values set before init are held in a
 * map keyed by provider class and handed to providers once initServiceImpl creates them.
 * State-change signals build up in a shared set, reach every provider either at once or after a
 * 100 ms debounce on the handler, and are then cleared. App foreground and background events go
 * only to providers that implement ApplicationLifecycle, and each provider's updates are sent on
 * to RenlaRixTargetingData.userIdListener.
 */
package com.renlarix.sdk.identity

import android.content.Context
import android.os.Handler
import androidx.annotation.VisibleForTesting
import com.renlarix.sdk.AppLifecycleHelper
import com.renlarix.sdk.RenlaRixTargetingData
import com.renlarix.sdk.Utils
import com.renlarix.sdk.identity.api.ExtendedUidListener
import com.renlarix.sdk.identity.impl.FabrickProvider
import com.renlarix.sdk.identity.impl.LiveRampIdProvider
import com.renlarix.sdk.service.RenlaRixService
import kotlin.reflect.KClass

/**
 * The service responsible for collecting first-party and third-party user id values.
 */
object ExtendedUserIdService : RenlaRixService() {
    // Provider updates are debounced through posts and callbacks on this Handler
    val handler: Handler = Utils.getHandler()

    /**
     * Set by initServiceImpl and cleared by resetImpl; it decides whether setDirectUserIdValue
     * reaches a provider now or waits in the map.
     */
    private var initialized: Boolean = false
    private val providers = mutableListOf<ExtendedUserIdProvider>()
    /**
     * A second value for the same class before init overwrites the first; values are later matched
     * against each provider's exact runtime class.
     */
    private val awaitingDirectUserIdsMap = mutableMapOf<KClass<*>, String>()
    /**
     * Signals gathered between deliveries; being a set, a signal raised twice is passed once.
     */
    private val awaitingUpdateSignals = mutableSetOf<IdentifierUpdateSignal>()

    @VisibleForTesting
    internal val genericEidService = GenericEidService()

    internal fun setGenericEidValue(partner: String, value: String?) {
        genericEidService.setEidValue(partner, value)
    }

    internal fun getGenericEidId(partner: String): String? {
        return genericEidService.getEidId(partner)
    }

    private val activityLifecycleObserver =
        object : AppLifecycleHelper.ActivityLifecycleObserver() {
            override fun onApplicationInBackground() {
                providers.forEach {
                    if (it is ApplicationLifecycle) {
                        it.onApplicationInBackground()
                    }
                }
            }

            override fun onApplicationInForeground() {
                providers.forEach {
                    if (it is ApplicationLifecycle) {
                        it.onApplicationInForeground()
                    }
                }
            }
        }

    /**
     * After init this yields null when no provider matches the class; before init it always yields
     * Unit after storing the trimmed value.
     */
    fun <T : ExtendedUserIdProvider> setDirectUserIdValue(value: String, providerClass: KClass<T>): Unit? =
        if (initialized) {
            getProviderByClass(providerClass)
                ?.setDirectUserIdValue(value.trim())
        } else {
            awaitingDirectUserIdsMap[providerClass] = value.trim()
            Unit
        }

    /**
     * The map is not cleared here, so stored values stay until resetImpl.
     */
    private fun applyAwaitingDirectUserIdValues() {
        providers.forEach {
            val directUserId = awaitingDirectUserIdsMap[it::class]
            if (directUserId != null) {
                it.setDirectUserIdValue(directUserId)
            }
        }
    }

    fun <T : ExtendedUserIdProvider> getUserIdValueOrNull(providerClass: KClass<T>) =
        getProviderByClass(providerClass)
            ?.userIdValueOrNull

    /**
     * @return map of present user ids as HTTP params
     */
    @JvmStatic
    fun getIdsAsHttpParams(): Map<String, String> =
        mutableMapOf<String, String>().apply {
            // Generic EID entries are put second, so on a key clash they replace the provider's
            // param.
            putAll(providers.filterWithEnabledVendors().toHttpParams())
            putAll(genericEidService.getAllUrlEncodedEidValues())
        }

    override fun resetImpl() {
        initialized = false
        providers.clear()
        awaitingDirectUserIdsMap.clear()
        awaitingUpdateSignals.clear()
        genericEidService.clear()
    }

    override fun initServiceImpl(completeAction: (RenlaRixService, Boolean) -> Unit) {
        // A repeated init reports success without adding the providers a second time.
        if (initialized) {
            completeAction(this, true)
            return
        }
        initialized = true
        genericEidService.initialize()
        val context: Context = AppLifecycleHelper.getGlobalContext()
        providers.add(
            LiveRampIdProvider(context, ::onProviderIdentifierUpdated, "<LIVERAMP_APP_ID>")
        )
        providers.add(
            FabrickProvider(context, ::onProviderIdentifierUpdated, "<FABRICK_APP_ID>")
        )

        AppLifecycleHelper.addActivityLifecycleObserver(activityLifecycleObserver)
        applyAwaitingDirectUserIdValues()
        // Runs without debounce so every provider has seen SDK_INIT before completeAction is
        // called.
        handleSdkStateChanged(setOf(IdentifierUpdateSignal.SDK_INIT), false)
        completeAction(this, true)
    }

    private val sdkStateChangedDebounceTask = Runnable {
        callSdkStateChangedOnProviders()
    }

    @JvmStatic
    fun handleSdkStateChanged(signal: IdentifierUpdateSignal) {
        handleSdkStateChanged(setOf(signal))
    }

    @JvmStatic
    fun handleSdkStateChanged(signals: Set<IdentifierUpdateSignal>) {
        handleSdkStateChanged(signals, true)
    }

    private fun handleSdkStateChanged(signals: Set<IdentifierUpdateSignal>, debounce: Boolean = true) {
        // Cancelling the pending task first means a burst of calls yields one delivery 100 ms
        // after the last call, e.g. signals at 0 ms and 50 ms are both delivered at 150 ms.
        handler.removeCallbacks(sdkStateChangedDebounceTask)
        awaitingUpdateSignals.addAll(signals)
        if (debounce) {
            handler.postDelayed(sdkStateChangedDebounceTask, 100)
        } else {
            // Runs on the caller's thread instead of the handler's.
            sdkStateChangedDebounceTask.run()
        }
    }

    fun callSdkStateChangedOnProviders() {
        providers.forEach {
            it.handleSdkStateChanged(awaitingUpdateSignals)
        }
        // Cleared only after every provider has received the same set.
        awaitingUpdateSignals.clear()
    }

    /**
     * Returns the first instance in list order, so a supertype class matches LiveRampIdProvider
     * before FabrickProvider.
     */
    private fun <T : ExtendedUserIdProvider> getProviderByClass(clazz: KClass<T>): ExtendedUserIdProvider? =
        providers.find {
            clazz.isInstance(it)
        }

    /**
     * Evaluates to null when no listener is set; isManaged is true only for MANAGED mode.
     */
    private fun onProviderIdentifierUpdated(provider: ExtendedUserIdProvider) =
        RenlaRixTargetingData.userIdListener?.onChanged(
            value = provider.userIdValueOrNull,
            vendorId = provider.providerType,
            isManaged = provider.mode == ExtendedUserIdProviderMode.MANAGED
        )
}
