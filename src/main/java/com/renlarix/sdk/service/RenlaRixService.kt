package com.renlarix.sdk.service

// A part of the SDK that starts with it: init tells completeAction whether it started.
abstract class RenlaRixService {
    internal abstract fun initServiceImpl(completeAction: (RenlaRixService, Boolean) -> Unit)
    internal abstract fun resetImpl()
}
