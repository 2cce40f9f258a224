/*
 * Keeps one vendor's external user identifier, which is either fetched from a server in MANAGED
 * mode or set by the host app in DIRECT mode. refreshIdentifier is the main path: it checks
 * foreground state and permission, hashes the current request params, and skips the request when
 * the identifier is not outdated and the hash matches. Otherwise it sends the request, stores the
 * new value and hash on success, and restarts the interval runner. handleSdkStateChanged first
 * restores a persisted identifier when none is held, then refreshes only for trigger signals. A
 * refresh asked for while in background is deferred through refreshWhenGoesToForeground until
 * onApplicationInForeground posts it.
 */
package com.renlarix.sdk.identity

import android.content.Context
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.concurrency.globalHandler
import com.renlarix.sdk.crypto.Crypto
import com.renlarix.sdk.exception.BaseError
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.internal.IntervalTaskRunner
import com.renlarix.sdk.logDebug
import com.renlarix.sdk.network.client.HttpError
import com.renlarix.sdk.privacy.PrivacyCenter
import com.renlarix.sdk.rx.Flow
import com.renlarix.sdk.rx.FlowCollector

abstract class BaseProvider : ExtendedUserIdProvider, ApplicationLifecycle {

    protected abstract fun isAllowedToSendRequest(): Boolean
    protected abstract val freshRequestParams: List<String>
    protected abstract val httpParamName: String
    protected abstract val refreshTimerDelayMillis: Long
    protected abstract val refreshThresholdMillis: Long
    protected abstract val TAG: String
    protected abstract val context: Context
    protected abstract val triggerSignals: Set<IdentifierUpdateSignal>
    protected abstract val onIdentifierUpdated: (ExtendedUserIdProvider) -> Unit
    protected abstract fun identifierRequestUrl(params: List<String>): String
    protected abstract fun apiRequestFlow(params: List<String>): Flow<Either<BaseError, String>>

    override var mode = ExtendedUserIdProviderMode.MANAGED
        protected set(value) {
            logDebug("Change $TAG Provider Mode from $field to $value")
            field = value
        }
    /**
     * Set only from a successful managed response or from the persisted entry. An empty value
     * never counts as a match, so the next refresh always sends a request.
     */
    var validParamsHash: String = ""
        private set

    /**
     * Holds the start time of the newest request; a response tagged with an older time is treated
     * as superseded.
     */
    protected var lastRequestTimestamp: Long? = null
    /**
     * Set when a refresh was wanted but the app was in background. It is cleared and acted on once
     * by onApplicationInForeground.
     */
    protected var refreshWhenGoesToForeground: Boolean = false

    private var userIdentifier: String? = null

    /**
     * Built lazily on first use, so subclass values such as context and refreshTimerDelayMillis
     * are read then, not at construction; its task is refreshIdentifier.
     */
    protected val taskRunner: IntervalTaskRunner by lazy {
        IntervalTaskRunner(
            context,
            refreshTimerDelayMillis,
            false,
            ::refreshIdentifier
        ).also { it.setRunInBackground(false) }
    }

    override val userIdValueOrNull: String?
        get() = getUserIdentifier()

    /**
     * Re-evaluated on every read, so a privacy change takes effect without any call into this
     * class.
     */
    override val isEnabled: Boolean
        get() = !PrivacyCenter.isSdkLimitedToSendUserData() &&
                PrivacyCenter.isVendorEnabled(providerType.vendorPartner)

    fun getUserIdentifier(): String? {
        // A held value is hidden, not cleared, while disabled, so it reappears if the vendor is
        // re-enabled; toHttpParams and userIdValueOrNull inherit this.
        if (!isEnabled) return null
        return userIdentifier
    }

    protected var isInForeground: Boolean = true

    override fun setDirectUserIdValue(value: String) {
        if (!isEnabled) {
            logDebug("Vendor $TAG is disabled and can't be changed direct user ID to: $value")
            return
        }
        logDebug("Set direct UserId value for $TAG: $value")
        try {
            if (value.isEmpty()) {
                // An empty string can be used to return to the Managed Mode
                if (mode == ExtendedUserIdProviderMode.MANAGED) return
                logDebug("A UserId value is an empty string. Switch Provider Mode to MANAGED")
                // Clears memory and prefs and notifies before refreshing. The refresh may still
                // stop early if the app is in background or sending is not allowed.
                userIdentifier = null
                mode = ExtendedUserIdProviderMode.MANAGED
                clearExtUserIdFromPrefs(this@BaseProvider)
                onIdentifierUpdated(this@BaseProvider)
                refreshIdentifier()
            } else {
                logDebug("Apply $TAG new identifier and switch to a DIRECT Mode. New identifier: $value")
                // Mode is switched before storing, so the persisted entry records DIRECT with an
                // empty params hash.
                mode = ExtendedUserIdProviderMode.DIRECT
                taskRunner.reset()
                onNewUserIdentifierReceived(
                    mode,
                    value,
                    validParamsHash = ""
                )
            }
        } catch (e: Throwable) {
            StabilityHelper.logException(this, e)
        }
    }

    protected fun setUserIdentifier(userIdentifier: String?) {
        this.userIdentifier = userIdentifier
    }

    override fun toHttpParams(): Map<String, String> {
        val userId = getUserIdentifier()
        if (userId != null) {
            return mapOf(httpParamName to userId)
        }
        return emptyMap()
    }

    private fun getParamsSha1(params: List<String>): String {
        // Example: ["a","b"] joins to "a&b", which is then hashed. ["a&b"] gives the same string
        // and hash, and if sha1 returns null the joined text itself is compared.
        val value = params.joinToString(separator = "&")
        return Crypto.sha1(value) ?: value
    }

    private fun onNewUserIdentifierReceived(
        providerMode: ExtendedUserIdProviderMode,
        userIdentifier: String,
        validParamsHash: String
    ) {
        // The value is assigned, then listeners are notified, then it is persisted. A throw is
        // logged and swallowed, so the in-memory value stays set even if storing fails.
        try {
            logDebug("Received new $TAG identifier in mode $providerMode. Identifier value: $userIdentifier")
            this.userIdentifier = userIdentifier
            onIdentifierUpdated(this@BaseProvider)
            storeExtUserIdInPrefs(
                this@BaseProvider,
                providerMode,
                userIdentifier,
                validParamsHash
            )
        } catch (e: Throwable) {
            StabilityHelper.logException("[Automatically caught]", e)
        }
    }

    private fun onNewUserIdentifierError(error: BaseError) {
        // when branches are tried in order, so the ConnectionError branch, which logs the status
        // code, must stay above the general HttpError one.
        when (error) {
            is HttpError.ConnectionError -> logDebug("Can't update $TAG identifier due to network error with status code ${error.statusCode} and message: ${error.message}")
            is HttpError -> logDebug("Can't update $TAG identifier due to network error: ${error.message}")
            else -> logDebug("Can't update $TAG identifier due to error: ${error.message}")
        }
    }

    internal fun refreshIdentifier() {
        // Returns without setting refreshWhenGoesToForeground, so a timer tick in background is
        // simply dropped.
        if (!isInForeground) return
        logDebug("---\n$TAG requested to refresh an identifier")
        // The runner is reset on every call, even when the request is then skipped. It is
        // restarted only on the matching-hash path or after a response.
        taskRunner.reset()
        if (!isAllowedToSendRequest()) {
            logDebug("$TAG is not allowed to send http request. Current mode is $mode.")
            return
        }
        val currentParams = freshRequestParams
        val currentParamsHash = getParamsSha1(currentParams)
        if (!identifierIsOutdated(this, refreshThresholdMillis)) {
            // Example: not outdated with matching hashes only restarts the timer. With an empty or
            // different hash it falls through and sends a request although the value is still
            // fresh.
            if (validParamsHash.isNotEmpty() && validParamsHash == currentParamsHash) {
                logDebug("$TAG has already valid identifier for params: $currentParams. Params hash matches and is: $validParamsHash")
                globalHandler.post {
                    taskRunner.start()
                }
                return
            }
        } else logDebug("$TAG identifier is outdated and will be forced to refresh")
        // The local copy is captured by the collector, so each response can be checked against the
        // latest request.
        val timeStamp = System.currentTimeMillis()
        lastRequestTimestamp = timeStamp
        logDebug("Send $TAG Http Request")
        apiRequestFlow(currentParams).collect { httpResult ->
            if (httpResult is SuccessResult) {
                val result = httpResult.value
                // Responses of superseded requests are ignored
                if (timeStamp != lastRequestTimestamp) return@collect
                // Permission is checked again because mode or privacy may have changed while the
                // request was pending; when not allowed, the runner stays stopped.
                if (isAllowedToSendRequest()) {
                    // The left side only logs. On the right side the hash is recorded before the
                    // value is stored, so it reflects the params used for this request.
                    result.fold(::onNewUserIdentifierError, { value ->
                        validParamsHash = currentParamsHash
                        onNewUserIdentifierReceived(
                            ExtendedUserIdProviderMode.MANAGED,
                            value,
                            currentParamsHash
                        )
                    })
                    // The timer restarts after errors as well as successes. Emissions that are not
                    // SuccessResult skip this, leaving the runner stopped.
                    if (isInForeground) {
                        taskRunner.start()
                    } else {
                        refreshWhenGoesToForeground = true
                    }
                }
            }
        }
    }

    private fun hasAtLeastOneTriggerSignal(signals: Set<IdentifierUpdateSignal>) = signals.any { it in triggerSignals }

    override fun handleSdkStateChanged(signals: Set<IdentifierUpdateSignal>) {
        if (!isEnabled) {
            logDebug("Vendor $TAG is disabled and can't handle config change with signals: $signals")
            return
        }
        logDebug("SDK config has been changed with signals: $signals, check a $TAG identifier.")
        // Restores only when nothing is held. The loaded triple supplies the mode, a collection
        // whose first element is the identifier, and the params hash.
        if (getUserIdentifier() == null) {
            loadExtUserIdFromPrefs(this@BaseProvider)?.let {
                mode = it.first
                validParamsHash = it.third
                logDebug("$TAG identifier has been loaded: ${it.second.firstOrNull()} with params hash: $validParamsHash")
                setUserIdentifier(it.second.firstOrNull())
                onIdentifierUpdated(this@BaseProvider)
            }
        }
        if (!isAllowedToSendRequest()) {
            logDebug("$TAG is not allowed to refresh identifier from server")
            return
        }
        // Restoring above happens regardless of signals; only the network refresh is gated by
        // trigger signals.
        if (!hasAtLeastOneTriggerSignal(signals)) {
            logDebug("$TAG will not refresh identifier because requested signals are not a trigger signals. Requested signals: $signals, trigger signals: $triggerSignals")
            return
        }
        if (!isInForeground) {
            refreshWhenGoesToForeground = true
            return
        }
        refreshIdentifier()
    }

    override fun onApplicationInBackground() {
        // Only the flag changes here; the runner itself is not stopped.
        isInForeground = false
    }

    override fun onApplicationInForeground() {
        isInForeground = true
        // Foreground is recorded even when disabled, and a pending refresh flag then stays set for
        // a later call.
        if (!isEnabled) return
        if (refreshWhenGoesToForeground) {
            refreshWhenGoesToForeground = false
            // Posted so the refresh runs later on the handler rather than inside the lifecycle
            // callback.
            globalHandler.post {
                refreshIdentifier()
            }
        }
    }
}
