/*
 * Builds a small native ad view with no video. It requires title, icon and call-to-action items
 * and returns null if any is missing. It adds an optional description and rating and wraps a
 * Compose template in a View. No state is kept between calls, so destroy has nothing to release.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.content.Context
import android.view.View
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeAd2
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeSmall
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.AdError2
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeAdData
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * Has no fields, so repeated createNativeAdView calls share no state.
 */
internal class NativeSmallAdViewProvider : NativeAdViewProvider {

    override fun createNativeAdView(
        context: Context,
        customUserEventBuilderService: CustomUserEventBuilderService,
        assets: NativeAdData,
        onAssetClick: (assetIndex: Int?) -> Unit,
        onVastCompletionStatus: (isCompleted: Boolean) -> Unit,
        privacyEnabled: Boolean,
        viewVisibilityTracker: ViewVisibilityTracker,
        onPrivacyClick: () -> Unit,
        onError: (AdError2, Int) -> Unit,
    ): View? {

        // Required items: a null from any of these builders aborts with no view.
        val title = assets.buildTitleItem(onAssetClick) ?: return null
        val icon = assets.buildIconItem(onAssetClick) ?: return null
        val cta = assets.buildCallToActionItem(onAssetClick) ?: return null
        // Description and rating may be null and are passed to the template as they are.
        val desc = assets.buildAssetFiveItem(onAssetClick)
        val rating = assets.buildRatingItem(onAssetClick)

        // Click handlers are built outside the composable lambda, so they are created once per
        // call rather than on each run of that lambda.
        val privacyInfo = privacyClickIfEnabled(privacyEnabled, onPrivacyClick)
        val clickAction = buildNullClickAction(onAssetClick)

        return createComposeView(
            context = context,
        ) { modifier ->
            NativeSmall(
                modifier = modifier,
                data = NativeAd2(
                    title = title,
                    description = desc,
                    icon = icon,
                    rating = rating,
                    cta = cta,
                    onSecondaryClick = privacyInfo,
                    onAdClick = clickAction,
                ),
            )
        }
    }

    /**
     * Left empty because this provider holds no ad, scope or listener.
     */
    override fun destroy() {
        // nothing to clean up
    }
}
