/*
 * Creates per-placement ad cap sources backed by AdCapStore, and holds the Dispatchers.Main scope
 * whose context AdCapStore uses for its writes.
 */
package com.moloco.sdk.internal.adcap

import com.moloco.sdk.internal.db.CapDao
import com.moloco.sdk.internal.db.DatabaseHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object AdCapFactory {
    internal val scope = CoroutineScope(Dispatchers.Main)

    fun create(
        placementId: String,
        dailyCap: Int?,
        hourlyCap: Int?,
        adCapDao: CapDao = DatabaseHolder.get().capDao(),
    ): AdCapSource {
        return AdCapStore(placementId, dailyCap, hourlyCap, adCapDao)
    }
}
