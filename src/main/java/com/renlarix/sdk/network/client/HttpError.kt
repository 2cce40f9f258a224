package com.renlarix.sdk.network.client

import com.renlarix.sdk.exception.BaseError

sealed class HttpError(message: String?) : BaseError(message) {
    // The server answered with a status other than 2xx
    class ConnectionError(val statusCode: Int, message: String?) : HttpError(message)

    // No answer: the server can't be reached or the connection broke
    class NetworkError(message: String?) : HttpError(message)
}
