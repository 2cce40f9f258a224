/*
 * Keeps the application context and counts started activities through Application lifecycle
 * callbacks, to tell when the app goes to the background and comes back. init must run before
 * getGlobalContext, which throws otherwise, and before any transition can be seen. The count and
 * isInForeground are shared state that the callbacks update, and each change is passed to the
 * registered observers. isInForeground starts true, so the first started activity does not report
 * a foreground change.
 */
package com.renlarix.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

// Holds the application context and tells observers when the app goes to the background (its last
// started activity stops) and comes back.
object AppLifecycleHelper {

    abstract class ActivityLifecycleObserver {
        open fun onApplicationInBackground() {}
        open fun onApplicationInForeground() {}
    }

    private var context: Context? = null
    private val observers = CopyOnWriteArrayList<ActivityLifecycleObserver>()
    private var startedActivities = 0

    var isInForeground = true
        private set

    fun init(context: Context) {
        val application = context.applicationContext as Application
        // A second init with a context of the same application returns here, so the callbacks are
        // not registered twice for it.
        if (this.context === application) return
        this.context = application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities++
                if (!isInForeground) {
                    isInForeground = true
                    observers.forEach { it.onApplicationInForeground() }
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // an activity started before init isn't counted
                if (startedActivities > 0) startedActivities--
                if (startedActivities == 0 && isInForeground) {
                    // Example: A starts, then B starts (count 2). Going from A to B stops A (count
                    // 1), so observers hear of the background only when B stops too.
                    isInForeground = false
                    observers.forEach { it.onApplicationInBackground() }
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun getGlobalContext(): Context = context ?: throw IllegalStateException("RenlaRix is not initialized")

    fun addActivityLifecycleObserver(observer: ActivityLifecycleObserver) {
        // addIfAbsent ignores an observer that is already listed, so it is not told of a change
        // twice.
        observers.addIfAbsent(observer)
    }
}
