/*
 * Holds the SDK's shared services in one object. init stores the application context, which
 * audioService() and externalLinkHandler() need; calling either before init throws. Those two
 * build a new instance per call, while the other services are single instances shared by every
 * caller.
 */
package com.moloco.sdk.service_locator

import android.content.Context
import com.moloco.sdk.internal.services.AppLifecycleTrackerService
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandlerImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequestImpl

// The SDK's shared services, over the application context the SDK was last handed.
object ServiceLocator {
    private var context: Context? = null

    fun init(context: Context) {
        // Keeps the application context rather than the given one, and a later init replaces it.
        this.context = context.applicationContext
    }

    fun applicationContext(): Context = checkNotNull(context) { "The Moloco SDK was given no context yet" }

    val appLifecycleTrackerService = object : AppLifecycleTrackerService {}

    val customUserEventBuilderService = object : CustomUserEventBuilderService {}

    /**
     * Created on first use, then reused.
     */
    val persistentHttpRequest: PersistentHttpRequest by lazy { PersistentHttpRequestImpl() }

    internal fun audioService() = AudioService(applicationContext())

    fun externalLinkHandler(): ExternalLinkHandler = ExternalLinkHandlerImpl(applicationContext())

    object VisibilityTracking {
        // One tracker for all callers of viewVisibilityTracker().
        private val tracker = ViewVisibilityTracker()

        fun viewVisibilityTracker() = tracker
    }
}
