/*
 * The SDK's entry point, which hands out bid tokens and creates ad objects. Each result comes back
 * through a callback instead of a return value, and a blank ad unit id yields a null ad. Only
 * native ads need a context; they initialize ServiceLocator with it before reading the services
 * the ad is built from.
 */
package com.moloco.sdk.publisher

import android.content.Context
import com.moloco.sdk.internal.bidtoken.ClientBidTokenService
import com.moloco.sdk.internal.publisher.FullscreenAd
import com.moloco.sdk.internal.publisher.nativead.PublisherNativeAd
import com.moloco.sdk.internal.publisher.nativead.requirementsWithImage
import com.moloco.sdk.service_locator.ServiceLocator
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object Moloco {
    private val scope = MainScope()
    private val bidTokenService = ClientBidTokenService()

    /**
     * The token is fetched in a main-thread coroutine, so the listener is called later, and always
     * with a null error type.
     */
    fun getBidToken(listener: (bidToken: String, errorType: MolocoAdError.ErrorType?) -> Unit) {
        scope.launch { listener(bidTokenService.bidToken(), null) }
    }

    // A blank ad unit id is not a configured one: no ad.
    fun createInterstitial(adUnitId: String, callback: (InterstitialAd?) -> Unit) {
        callback(if (adUnitId.isBlank()) null else FullscreenAd(adUnitId))
    }

    fun createRewardedInterstitial(adUnitId: String, callback: (RewardedInterstitialAd?) -> Unit) {
        callback(if (adUnitId.isBlank()) null else FullscreenAd(adUnitId))
    }

    fun createNativeAd(context: Context, adUnitId: String, callback: (NativeAdForMediation?) -> Unit) {
        if (adUnitId.isBlank()) return callback(null)
        // Must run before audioService() and externalLinkHandler(), which read the application
        // context and throw without it.
        ServiceLocator.init(context)
        callback(
            PublisherNativeAd(
                context = context,
                appLifecycleTrackerService = ServiceLocator.appLifecycleTrackerService,
                customUserEventBuilderService = ServiceLocator.customUserEventBuilderService,
                audioService = ServiceLocator.audioService(),
                adUnitId = adUnitId,
                viewVisibilityTracker = ServiceLocator.VisibilityTracking.viewVisibilityTracker(),
                externalLinkHandler = ServiceLocator.externalLinkHandler(),
                persistentHttpRequest = ServiceLocator.persistentHttpRequest,
                nativeAdOrtbRequestRequirements = requirementsWithImage,
            )
        )
    }
}
