/*
 * Tracks how many more ads a placement may show under optional daily and hourly caps.
 * getRemainingCount reads the stored row through loadCap, which clears windows that have run out,
 * then compares the counts with the caps. recordShown hands the current time to the DAO.
 */
package com.moloco.sdk.internal.adcap

import com.moloco.sdk.internal.db.CapDao
import com.moloco.sdk.internal.db.CapEntity
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.Clock
import kotlinx.coroutines.withContext

internal class AdCapStore(
    private val placementId: String,
    private val dailyCap: Int?,
    private val hourlyCap: Int?,
    private val adCapDao: CapDao,
) : AdCapSource {
    private suspend fun loadCap(): CapEntity {
        val cap = adCapDao.getCap(placementId) ?: return CapEntity(placementId)
        val currentTime = Clock.now()

        // A window that starts in the future or has already elapsed no longer counts
        var dailyCount = cap.dailyCount
        var dailyTimestamp = cap.dailyTimestamp
        // Example: a window stored at 1,000 with now at 86,401,000 gives 86,400,000 - 86,400,000 =
        // 0, so it resets at exactly 24 hours.
        if (dailyTimestamp != null && (dailyTimestamp > currentTime || 86_400_000L - (currentTime - dailyTimestamp) <= 0)) {
            dailyTimestamp = null
            dailyCount = 0
        } else {
            dailyTimestamp = cap.dailyTimestamp
        }

        var hourlyCount = cap.hourlyCount
        var hourlyTimestamp = cap.hourlyTimestamp
        // Same test as the daily window, with a one-hour span.
        if (hourlyTimestamp != null && (hourlyTimestamp > currentTime || 3_600_000L - (currentTime - hourlyTimestamp) <= 0)) {
            hourlyTimestamp = null
            hourlyCount = 0
        } else {
            hourlyTimestamp = cap.hourlyTimestamp
        }

        return CapEntity(
            placementId = placementId,
            dailyCount = dailyCount,
            dailyTimestamp = dailyTimestamp,
            hourlyCount = hourlyCount,
            hourlyTimestamp = hourlyTimestamp,
        )
    }

    override suspend fun getRemainingCount(): Int? {
        val cap = loadCap()
        val remainingDaily = dailyCap?.let { (it - cap.dailyCount).coerceAtLeast(0) }
        val remainingHourly = hourlyCap?.let { (it - cap.hourlyCount).coerceAtLeast(0) }
        // Caps of 5 daily and 2 hourly with counts 3 and 2 leave 2 and 0, so 0 is returned. With
        // neither cap set, the result is null.
        return if (remainingDaily != null && remainingHourly != null) {
            minOf(remainingDaily, remainingHourly)
        } else {
            remainingDaily ?: remainingHourly
        }
    }

    override suspend fun recordShown() {
        // The write runs in the factory scope's context, which uses Dispatchers.Main.
        withContext(AdCapFactory.scope.coroutineContext) {
            adCapDao.saveTimestamp(placementId, Clock.now())
        }
    }
}
