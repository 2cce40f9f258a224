/*
 * Holds the data for the medium native template by adding a main image to the fields of NativeAd2.
 * mainImage is the only property declared here, and every other argument passes to the superclass
 * constructor unchanged.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeAd2.CallToAction
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeAd2.Icon
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeAd2.Rating
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeAd2.TextBlock

class NativeMediumData(
    val mainImage: Icon,
    title: TextBlock,
    description: TextBlock?,
    icon: Icon,
    rating: Rating?,
    cta: CallToAction,
    onAdClick: (() -> Unit)?,
    onSecondaryClick: (() -> Unit)?,
) : NativeAd2(
    title = title,
    description = description,
    icon = icon,
    rating = rating,
    cta = cta,
    onAdClick = onAdClick,
    onSecondaryClick = onSecondaryClick,
)
