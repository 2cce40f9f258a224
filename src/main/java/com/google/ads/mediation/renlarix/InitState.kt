package com.google.ads.mediation.renlarix

// Where the RenlaRix SDK's initialization for an app key stands.
enum class InitState {
    /**
     * No initialization has been started for the app key yet.
     */
    IDLE,
    INITIALIZING,
    INITIALIZED,
    FAILED
}
