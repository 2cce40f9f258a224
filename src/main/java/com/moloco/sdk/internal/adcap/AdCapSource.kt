package com.moloco.sdk.internal.adcap

/**
 * A placement's show cap: how many shows remain, and counting one more show.
 */
interface AdCapSource {
    // Shows left in the current windows; null when the placement has no cap.
    suspend fun getRemainingCount(): Int?

    suspend fun recordShown()
}
