package com.renlarix.sdk.identity

// A partner's user id: fetched from the partner's id server (MANAGED) or set by the app (DIRECT).
interface ExtendedUserIdProvider {
    val providerType: ExtendedUserIdProviderType
    val mode: ExtendedUserIdProviderMode
    val userIdValueOrNull: String?
    val isEnabled: Boolean

    fun setDirectUserIdValue(value: String)
    fun toHttpParams(): Map<String, String>
    fun handleSdkStateChanged(signals: Set<IdentifierUpdateSignal>)
}

enum class ExtendedUserIdProviderMode {
    MANAGED,
    DIRECT
}

// vendorPartner: the partner's id in the IAB Global Vendor List
enum class ExtendedUserIdProviderType(val vendorPartner: Int) {
    LIVERAMP(97),
    FABRICK(468)
}

enum class IdentifierUpdateSignal {
    SDK_INIT
}

interface ApplicationLifecycle {
    fun onApplicationInBackground()
    fun onApplicationInForeground()
}

internal fun List<ExtendedUserIdProvider>.filterWithEnabledVendors() = filter { it.isEnabled }

internal fun List<ExtendedUserIdProvider>.toHttpParams(): Map<String, String> =
    fold(mapOf()) { params, provider -> params + provider.toHttpParams() }
