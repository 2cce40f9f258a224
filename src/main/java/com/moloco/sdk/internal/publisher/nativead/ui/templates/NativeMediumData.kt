package com.moloco.sdk.internal.publisher.nativead.ui.templates

import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeAd.CallToAction
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeAd.Icon
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeAd.Rating
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeAd.TextBlock

class NativeMediumData(
    val mainImage: Icon,
    title: TextBlock,
    description: TextBlock?,
    icon: Icon,
    rating: Rating?,
    cta: CallToAction,
    onAdClick: (() -> Unit)?,
    onSecondaryClick: (() -> Unit)?,
) : NativeAd(
    title = title,
    description = description,
    icon = icon,
    rating = rating,
    cta = cta,
    onAdClick = onAdClick,
    onSecondaryClick = onSecondaryClick,
)
