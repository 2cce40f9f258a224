package com.renlarix.sdk.service

import com.renlarix.sdk.identity.ExtendedUserIdService
import com.renlarix.sdk.service.impl.UserAgentService

// The services the SDK starts with; completeAction runs (on the main thread) once all have started.
internal object RenlaRixServices {
    private val services: List<RenlaRixService>
        get() = listOf(UserAgentService, ExtendedUserIdService)

    fun requireAllServices(completeAction: () -> Unit = RenlaRixServicesRequireAllServicesClosure) {
        var pending = services.size
        services.forEach { service -> service.initServiceImpl { _, _ -> if (--pending == 0) completeAction() } }
    }
}
