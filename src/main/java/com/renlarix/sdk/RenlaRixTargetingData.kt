package com.renlarix.sdk

import com.renlarix.sdk.identity.api.ExtendedUidListener

// What the app tells the SDK about its user, and the listener told about the user's ids.
object RenlaRixTargetingData {

    @JvmStatic
    var userIdListener: ExtendedUidListener? = null
}
