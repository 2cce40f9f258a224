package com.renlarix.sdk

// Settings of the RenlaRix SDK that the app sets before ads load.
object RenlaRixSettings {

    @JvmStatic
    var testMode: Boolean = false
}
