/*
 * Source stage of the user-agent flow: each time it is invoked, it reads the WebView user agent
 * from the global app context and emits it as a success.
 */
package com.renlarix.sdk.service.impl

import com.renlarix.sdk.AppLifecycleHelper
import com.renlarix.sdk.Utils
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.rx.FlowCollector

internal object UserAgentServiceInitServiceImplClosure : Function1<FlowCollector<String>, Unit> {
  override fun invoke(collector: FlowCollector<String>) {
    val userAgent = Utils.getWebViewUserAgent(AppLifecycleHelper.getGlobalContext())

        // A null user agent becomes an empty string, so collectors get a non-null string value.
        collector.emit(SuccessResult(userAgent ?: ""))
  }
}
