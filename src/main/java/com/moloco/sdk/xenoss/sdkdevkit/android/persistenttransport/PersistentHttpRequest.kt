/*
 * Fires tracking GET requests asynchronously through OkHttp and retries them. The public send
 * starts at attempt 1. Each callback closes the response; on an IOException or a 5xx status it
 * calls send again with the next attempt number, until maxAttempts, and then logs and gives up. A
 * URL that OkHttp cannot parse is logged once and never requested.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport

import com.moloco.sdk.internal.MolocoLogger
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

// Fires tracking URLs (impressions, clicks, VAST events) in the background.
interface PersistentHttpRequest {
    fun send(url: String)
}

// Retries a request that fails to connect or gets a server error, up to [maxAttempts] times.
internal class PersistentHttpRequestImpl(
    private val client: OkHttpClient = OkHttpClient(),
    private val maxAttempts: Int = 3,
) : PersistentHttpRequest {
    override fun send(url: String) = send(url, 1)

    private fun send(url: String, attempt: Int) {
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            return MolocoLogger.error(TAG, "Bad tracking url: $url", e)
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = retry("$e")

            override fun onResponse(call: Call, response: Response) {
                response.close()
                if (response.code >= 500) retry("HTTP ${response.code}")
            }

            private fun retry(reason: String) {
                // Retries are sent at once. With the default maxAttempts of 3, attempts 1 and 2
                // re-send and attempt 3 logs, so a URL is requested at most three times. A 4xx
                // answer ends it without a retry.
                if (attempt < maxAttempts) send(url, attempt + 1) else MolocoLogger.error(TAG, "Gave up on $url: $reason")
            }
        })
    }

    private companion object {
        const val TAG = "PersistentHttpRequest"
    }
}
