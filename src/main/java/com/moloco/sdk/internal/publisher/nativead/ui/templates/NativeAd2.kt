package com.moloco.sdk.internal.publisher.nativead.ui.templates

/**
 * Content of a small native ad.
 */
public open class NativeAd2(
    public val title: TextBlock,
    public val description: TextBlock?,
    public val icon: Icon,
    public val rating: Rating?,
    public val cta: CallToAction,
    public val onAdClick: (() -> Unit)? = null,
    public val onSecondaryClick: (() -> Unit)? = null,
) {
    /**
     * Text with a click action.
     */
    public class TextBlock(
        public val text: String,
        public val onClick: (() -> Unit)? = null,
    )

    /**
     * Icon with an image URI and click action.
     */
    public class Icon(
        public val uri: String,
        public val onClick: (() -> Unit)? = null,
    )

    /**
     * Rating with a value, review count and click action.
     */
    public class Rating(
        public val ratingValue: Float,
        public val reviewCount: Int,
        public val onClick: (() -> Unit)? = null,
    )

    /**
     * CTA button with text and click action.
     */
    public class CallToAction(
        public val text: String,
        public val onClick: () -> Unit = {}
    )
}
