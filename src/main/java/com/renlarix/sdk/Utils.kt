/*
 * Small helpers: the shared main-thread handler, the WebView user agent and opening a URL in
 * another app. Their failures are logged rather than thrown.
 */
package com.renlarix.sdk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.webkit.WebSettings
import com.renlarix.sdk.concurrency.globalHandler

object Utils {

    fun getHandler(): Handler = globalHandler

    fun getWebViewUserAgent(context: Context): String? = try {
        WebSettings.getDefaultUserAgent(context)
    } catch (t: Throwable) {
        // no WebView installed or it is being updated
        StabilityHelper.logException(this, t)
        null
    }

    fun openUrl(context: Context, url: String) {
        try {
            // NEW_TASK lets a context that is not an activity start the viewer.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (t: Throwable) {
            StabilityHelper.logException(this, t)
        }
    }
}
