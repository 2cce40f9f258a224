package com.moloco.sdk.adapter.mediation

// Which mediation the SDK is loaded under: AppLovin's own Moloco adapter, or Moloco as a MAX custom network.
enum class MediationType {
    MAX_OFFICIAL,
    CUSTOM_MAX,
}
