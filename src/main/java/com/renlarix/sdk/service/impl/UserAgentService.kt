package com.renlarix.sdk.service.impl

import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.rx.Flow
import com.renlarix.sdk.service.RenlaRixService

// Reads the WebView's user agent once, in the background, for the SDK's requests ("" if it can't be read).
object UserAgentService : RenlaRixService() {

    @Volatile
    var userAgent: String? = null
        private set

    override fun initServiceImpl(completeAction: (RenlaRixService, Boolean) -> Unit) {
        if (userAgent != null) {
            completeAction(this, true)
            return
        }
        // flow { read }.emitOn(BACKGROUND).catchElse { "" }.runOn(MAIN), as the SDK inlines it
        val read = Flow(UserAgentServiceInitServiceImplClosure)
        val readInBackground = Flow(UserAgentServiceInitServiceImplInlinedEmitOnClosure(read, Schedulers.BACKGROUND))
        val readOrEmpty = Flow(UserAgentServiceInitServiceImplInlinedCatchElseClosure(readInBackground))
        Flow(UserAgentServiceInitServiceImplInlinedRunOnClosure(readOrEmpty, Schedulers.MAIN)).collect { result ->
            if (result is SuccessResult) userAgent = result.value
            completeAction(this, true)
        }
    }

    override fun resetImpl() {
        userAgent = null
    }
}
