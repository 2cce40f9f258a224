package com.renlarix.sdk

// Settings of the RenlaRix SDK that the app sets before ads load.
object RenlaRixSettings {

    @JvmStatic
    var testMode: Boolean = false

    // The servers the SDK talks to: its ad server and the partners' id servers (on this machine for runs).
    @JvmStatic
    var adServerUrl: String = "http://localhost:8687/renlarix"

    @JvmStatic
    var liveRampUrl: String = "http://localhost:8687/liveramp/id"

    @JvmStatic
    var fabrickUrl: String = "http://localhost:8687/fabrick/id"
}
