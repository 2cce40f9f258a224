package com.renlarix.sdk.identity.api

import com.renlarix.sdk.identity.ExtendedUserIdProviderType

// Told each time a partner's user id changes; isManaged is false for an id the app set directly.
fun interface ExtendedUidListener {
    fun onChanged(value: String?, vendorId: ExtendedUserIdProviderType, isManaged: Boolean)
}
