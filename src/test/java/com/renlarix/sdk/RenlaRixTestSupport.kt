package com.renlarix.sdk

import android.content.Context
import android.os.Looper
import com.renlarix.sdk.identity.ExtendedUserIdService
import com.renlarix.sdk.identity.clearExtUserIdFromPrefs
import com.renlarix.sdk.identity.impl.FabrickProvider
import com.renlarix.sdk.identity.impl.LiveRampIdProvider
import com.renlarix.sdk.service.impl.UserAgentService
import com.renlarix.standin.StandInServers
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebSettings

/**
 * The default agent each test starts with; userAgentIsReadOnceAndKept expects exactly this value.
 */
const val TEST_USER_AGENT = "RenlaRixTest/1.0"

// The stand-in servers, and the SDK's services and stored ids as before a start (the SDK keeps its
// preferences for the process, which under Robolectric outlives each test's app).
fun startRenlaRixServers(context: Context): StandInServers {
    AppLifecycleHelper.init(context)
    // Providers with an empty app key are used only to clear their stored ids.
    listOf(LiveRampIdProvider(context, {}, ""), FabrickProvider(context, {}, "")).forEach(::clearExtUserIdFromPrefs)
    ExtendedUserIdService.resetImpl()
    UserAgentService.resetImpl()
    // Set before any start, so the SDK's first read sees it.
    ShadowWebSettings.setDefaultUserAgent(TEST_USER_AGENT)
    return StandInServers.start()
}

// Runs the main looper until condition holds (the SDK's requests run on threads of their own).
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        Thread.sleep(10)
        // Runs only tasks already due; the looper clock is not advanced.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun initSdk(context: Context, appKey: String) {
    var done = false
    RenlaRix.init(context, appKey, object : SdkInitListener {
        override fun onInitSuccess() {
            done = true
        }

        // Any init error fails the test.
        override fun onInitError() = throw AssertionError("init failed")
    })
    idleUntil { done }
}
