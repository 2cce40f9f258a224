/*
 * Performs HTTP GETs with HttpURLConnection and wraps the result as an Either. get blocks, turns a
 * non-2xx answer or an IOException into an HttpError, and otherwise reads the whole body. getFlow
 * runs get and the caller's parse on a background thread, then posts the outcome to the main
 * thread. Every outcome reaches the collector wrapped in SuccessResult, so errors travel inside
 * it.
 */
package com.renlarix.sdk.network.client

import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.concurrency.runOnScheduler
import com.renlarix.sdk.exception.BaseError
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.rx.Flow
import com.renlarix.sdk.service.impl.UserAgentService
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal object HttpClient {
    private const val TIMEOUT_MILLIS = 10_000

    // Blocking GET with the WebView's user agent; call it off the main thread.
    fun get(url: String): Either<HttpError, ByteArray> = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            UserAgentService.userAgent?.takeIf { it.isNotEmpty() }?.let { connection.setRequestProperty("User-Agent", it) }
            val status = connection.responseCode
            // Example: a 204 gives an empty byte array, and a 404 gives ConnectionError(404, its
            // message) without reading the body.
            if (status in 200..299) SuccessResult(connection.inputStream.use { it.readBytes() })
            else ErrorResult(HttpError.ConnectionError(status, connection.responseMessage))
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        ErrorResult(HttpError.NetworkError(e.toString()))
    }

    // Sends the request and makes its result with parse in the background, and emits it on the main thread.
    fun <T> getFlow(url: String, parse: (String) -> Either<BaseError, T>): Flow<Either<BaseError, T>> = Flow { collector ->
        runOnScheduler(Schedulers.BACKGROUND) {
            val result = try {
                get(url).fold<Either<BaseError, T>>({ ErrorResult(it) }, { parse(String(it)) })
            } catch (e: Exception) {
                // parse may throw, for example on bad JSON. Catching here means the collector
                // still gets a result instead of the background task ending with no emit.
                ErrorResult(BaseError(e.toString()))
            }
            runOnScheduler(Schedulers.MAIN) { collector.emit(SuccessResult(result)) }
        }
    }
}
