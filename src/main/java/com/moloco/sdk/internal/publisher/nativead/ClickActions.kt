package com.moloco.sdk.internal.publisher.nativead

import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements

// The assets whose clicks the ad reports: those it asks for.
internal fun buildClickActions(requirements: NativeAdOrtbRequestRequirements.Requirements): Set<Int> = requirements.assets.keys
