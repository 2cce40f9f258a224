/*
 * Robolectric tests of the SDK's extended user ids (LiveRamp and Fabrick), its user agent and its
 * preferences factory. The StandInServers instance from setUp answers the id requests and records
 * their paths. tearDown stops it and clears the listener on RenlaRixTargetingData, which is
 * global. Each test starts the SDK with initSdk and then waits with idleUntil. Request counts from
 * idRequests show whether an id was fetched over HTTP or came from storage.
 */
package com.renlarix.sdk

import android.content.Context
import android.os.Looper
import android.preference.PreferenceManager
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.identity.ExtendedUserIdService
import com.renlarix.sdk.identity.IdentifierUpdateSignal
import com.renlarix.sdk.identity.api.ExtendedUidListener
import com.renlarix.sdk.identity.impl.FabrickProvider
import com.renlarix.sdk.identity.impl.LiveRampIdProvider
import com.renlarix.sdk.service.RenlaRixServices
import com.renlarix.sdk.service.impl.UserAgentService
import com.renlarix.sdk.utils.SharedPreferenceFactorySharedPrefsFactoryClosure
import com.renlarix.standin.StandInServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RenlaRixSdkTest {
    private lateinit var servers: StandInServers
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // A new set of servers for each test; startRenlaRixServers also clears the stored ids and
        // the SDK's in-memory state first.
        servers = startRenlaRixServers(context)
    }

    @After
    fun tearDown() {
        // The listener is a global property, so a listener set by one test would otherwise receive
        // the id changes of the next.
        RenlaRixTargetingData.userIdListener = null
        servers.stop()
    }

    /**
     * Counts recorded requests by path prefix. For example, "/liveramp/id?pid=ids-app" counts for
     * idRequests("liveramp").
     */
    private fun idRequests(partner: String) = servers.requests().count { it.startsWith("/$partner/id?") }
    private fun liveRampId() = ExtendedUserIdService.getUserIdValueOrNull(LiveRampIdProvider::class)
    private fun fabrickId() = ExtendedUserIdService.getUserIdValueOrNull(FabrickProvider::class)

    @Test
    fun idsAreFetchedAtStartAndKeptAcrossResets() {
        initSdk(context, "ids-app")
        // Both vendors fetch on their own, so the test waits for both ids before reading the HTTP
        // parameters.
        idleUntil { liveRampId() != null && fabrickId() != null }
        val ids = ExtendedUserIdService.getIdsAsHttpParams()
        assertEquals(mapOf("lr_envelope" to liveRampId(), "fabrick_id" to fabrickId()), ids)

        // resetImpl drops the ids held in memory, which empties the parameter map, but it leaves
        // the stored ids in place.
        ExtendedUserIdService.resetImpl()
        assertEquals(emptyMap<String, String>(), ExtendedUserIdService.getIdsAsHttpParams())
        // Bringing the services back restores both ids from storage; the equality check shows
        // nothing is lost.
        RenlaRixServices.requireAllServices()
        assertEquals(ids, ExtendedUserIdService.getIdsAsHttpParams())
        ExtendedUserIdService.handleSdkStateChanged(IdentifierUpdateSignal.SDK_INIT)
        // Gives any fetch that the SDK_INIT signal might start time to run, on the main looper and
        // on background threads, before the counts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(200)
        // One request per vendor in all shows that neither the restore nor the SDK_INIT signal
        // fetched again.
        assertEquals(1, idRequests("liveramp"))
        assertEquals(1, idRequests("fabrick"))
    }

    @Test
    fun directIdSetBeforeStartIsAppliedAndAnEmptyOneReturnsToManaged() {
        val changes = mutableListOf<String>()
        RenlaRixTargetingData.userIdListener = ExtendedUidListener { value, vendor, managed -> changes += "$vendor $value $managed" }
        // Set before the SDK starts, with surrounding spaces; the asserts that follow show the
        // value is trimmed and applied once init runs.
        ExtendedUserIdService.setDirectUserIdValue(" direct-id ", LiveRampIdProvider::class)
        initSdk(context, "direct-app")
        idleUntil { fabrickId() != null }
        assertEquals("direct-id", liveRampId())
        // The listener gets the vendor name, the value and managed = false for an id set directly.
        assertEquals("LIVERAMP direct-id false", changes.first())
        // No LiveRamp request while a direct id is in place.
        assertEquals(0, idRequests("liveramp"))

        // An empty value clears the direct id. The listener then gets null with managed = true,
        // and the provider fetches its own id, counted as one request.
        ExtendedUserIdService.setDirectUserIdValue("", LiveRampIdProvider::class)
        assertTrue("LIVERAMP null true" in changes)
        idleUntil { liveRampId() != null }
        assertEquals(1, idRequests("liveramp"))
    }

    @Test
    fun vendorsWithoutConsentHaveNoIds() {
        // The IAB TCF consent values are read from the default shared preferences.
        val tcf = PreferenceManager.getDefaultSharedPreferences(context)
        // GDPR applies; consent to store information and for LiveRamp (vendor 97) only
        tcf.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "1")
            .putString("IABTCF_VendorConsents", "0".repeat(96) + "1").apply()
        initSdk(context, "consent-app")
        idleUntil { liveRampId() != null }
        // Without vendor consent, a direct id is not applied either.
        ExtendedUserIdService.setDirectUserIdValue("direct-id", FabrickProvider::class)
        assertNull(fabrickId())
        assertEquals(setOf("lr_envelope"), ExtendedUserIdService.getIdsAsHttpParams().keys)
        assertEquals(0, idRequests("fabrick"))

        // Withdrawing purpose 1 empties the parameters, including the LiveRamp id already held,
        // without a new start.
        tcf.edit().putString("IABTCF_PurposeConsents", "0").apply()
        assertEquals(emptyMap<String, String>(), ExtendedUserIdService.getIdsAsHttpParams())
    }

    @Test
    fun storedIdIsFetchedAgainWhenTheRequestParamsChange() {
        initSdk(context, "params-app")
        idleUntil { liveRampId() != null }
        val storedId = liveRampId()
        // A second provider with a different app key reads the same stored id as the SDK's
        // provider.
        val provider = LiveRampIdProvider(context, {}, "other-app")

        // With no signals it keeps the stored id and sends no request, so the count stays at one.
        provider.handleSdkStateChanged(emptySet())
        assertEquals(storedId, provider.userIdValueOrNull)
        assertEquals(1, idRequests("liveramp"))
        // SDK_INIT makes it fetch again, because its request parameters (the app key) differ from
        // those the stored id was fetched with; the last assert looks for that key in a request.
        provider.handleSdkStateChanged(setOf(IdentifierUpdateSignal.SDK_INIT))
        idleUntil { provider.userIdValueOrNull != storedId }
        assertTrue(servers.requests().any { it.startsWith("/liveramp/id?pid=other-app ") })
    }

    @Test
    fun userAgentIsReadOnceAndKept() {
        initSdk(context, "ua-app")
        // The user agent is set some time after init, so the test waits for it.
        idleUntil { UserAgentService.userAgent != null }
        assertEquals(TEST_USER_AGENT, UserAgentService.userAgent)

        // A different WebView default, followed by a second service init, must not replace the
        // value already read.
        ShadowWebSettings.setDefaultUserAgent("Other/2.0")
        var started = false
        UserAgentService.initServiceImpl { _, success -> started = success }
        assertTrue(started)
        assertEquals(TEST_USER_AGENT, UserAgentService.userAgent)
    }

    @Test
    fun preferencesAreCreatedOnceAndCached() {
        AppLifecycleHelper.init(context)
        val prefs = SharedPreferenceFactorySharedPrefsFactoryClosure("renlarix_test")
        // The closure is called twice. assertSame on both results shows it hands back the one
        // SharedPreferences object that the Context gives for this name in private mode.
        val created = (prefs() as SuccessResult).value
        assertSame(context.getSharedPreferences("renlarix_test", Context.MODE_PRIVATE), created)
        assertSame(created, (prefs() as SuccessResult).value)
    }
}
