/*
 * Tracks RenlaRix SDK initialization separately for each app key, using maps in the companion that
 * every caller shares. initSdk queues each caller's callback in awaitingInitListeners. It calls
 * RenlaRix.init only when the key is IDLE or FAILED. When the SDK reports back, it records the new
 * state and runs that key's queued callbacks while holding a lock on the companion.
 * initSdkWithMultipleAppKeys calls initSdk for one key at a time and reports whether any key
 * succeeded.
 */
package com.google.ads.mediation.renlarix

import android.content.Context
import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.SdkInitListener
import kotlin.jvm.JvmStatic

class RenlaRixHelper {
    companion object {
        const val PARAM_NAME_APP_KEY = "appKey"
        const val PARAM_NAME_PLACEMENT_ID = "placementId"
        const val PARAM_NAME_INITIALLY_MUTED = "initiallyMuted"
        /**
         * Holds the state for each app key; a key that has never been seen counts as IDLE.
         */
        private val sdkStates = mutableMapOf<String, InitState>()
        /**
         * Callbacks waiting on an init that is in progress, grouped by app key; the SDK callback
         * removes the whole list before running it.
         */
        internal val awaitingInitListeners = mutableMapOf<String, MutableList<((Boolean) -> Unit)>>()
        private fun getInitState(appKey: String) = sdkStates[appKey]
        /**
         * Returns the state it stored, so a caller can use the result directly.
         */
        internal fun setInitState(appKey: String, state: InitState): InitState {
            sdkStates[appKey] = state
            return state
        }

        @JvmStatic
        fun initSdk(context: Context,
                    appKey: String,
                    completeAction: ((Boolean) -> Unit)) {
            val initState = getInitState(appKey) ?: InitState.IDLE
            // A key that is already initialized answers at once and is never queued.
            if (initState == InitState.INITIALIZED) {
                completeAction(true)
                return
            }
            if(!awaitingInitListeners.containsKey(appKey)) {
                awaitingInitListeners[appKey] = mutableListOf()
            }
            awaitingInitListeners[appKey]?.add(completeAction)
            // Only start initialization when no attempt is currently running
            if (initState != InitState.IDLE && initState != InitState.FAILED) {
                return
            }
            // The state is set before init is called, so any later initSdk call for this key
            // during the attempt only queues its callback.
            setInitState(appKey, InitState.INITIALIZING)
            RenlaRix.init(context, appKey, object : SdkInitListener {
                override fun onInitError() {
                    setInitState(appKey, InitState.FAILED)
                    synchronized(Companion) {
                        awaitingInitListeners.remove(appKey)?.also { listeners ->
                            listeners.forEach {
                                it(false)
                            }
                        }
                    }

                }

                override fun onInitSuccess() {
                    setInitState(appKey, InitState.INITIALIZED)
                    synchronized(Companion) {
                        awaitingInitListeners.remove(appKey)?.also { listeners ->
                            listeners.forEach {
                                it(true)
                            }
                        }
                    }
                }
            })
        }
        fun initSdkWithMultipleAppKeys(context: Context,
                    appKeys: Set<String>,
                    completeAction: ((Boolean) -> Unit)) {
            // An empty set reports failure, since there is no key to try.
            if(appKeys.isEmpty()) {
                completeAction(false)
                return
            }
            val appKeysIterator = appKeys.iterator()
            var completeInvokedCounter = 0
            var anySucceeded = false

            var appKey = appKeysIterator.next()
            fun onAppKeyComplete(success: Boolean) {
                completeInvokedCounter++
                if(success) {
                    anySucceeded = true
                }
                // Finishes once every key has answered. For example, with keys {a, b}, if a fails
                // and b succeeds, the counter goes to 1 and then 2, and completeAction(true) runs.
                if(completeInvokedCounter >= appKeys.size || !appKeysIterator.hasNext()) {
                    completeAction(anySucceeded)
                    return
                }
                appKey = appKeysIterator.next()
                initSdk(context = context, appKey = appKey, completeAction = ::onAppKeyComplete)
            }

            // Starts the chain with the first key; onAppKeyComplete starts each later key.
            initSdk(context = context, appKey = appKey, completeAction = ::onAppKeyComplete)
        }

    }
}
