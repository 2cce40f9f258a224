/*
 * Immutable value holder for one text element of a custom layout: its text, ARGB color strings,
 * gravity, optional font size and spacing, and two flags. The constructor fills in defaults for
 * missing values, so code reading the fields never sees a zero gravity or a null flag. toString
 * shows gravity through GravityNames.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class CustomLayoutObjectText {

    @NonNull
    public final String text;

    @NonNull
    public final String textColorArgb;

    @NonNull
    public final String backgroundColorArgb;

    @NonNull
    public final int gravity;

    public final boolean isRenderFrame;

    public final boolean isTvsHack;

    @Nullable public final Integer fontSize;
    @Nullable public final Integer tvsHackHorizontalSpace;

    public CustomLayoutObjectText(
            @NonNull String text,
            @NonNull String textColorArgb,
            @NonNull String backgroundColorArgb,
            @Nullable int gravity,
            @Nullable Boolean isRenderFrame,
            @Nullable Boolean isTvsHack,
            @Nullable Integer fontSize,
            @Nullable Integer tvsHackHorizontalSpace) {
        this.text = text;
        this.textColorArgb = textColorArgb;
        this.backgroundColorArgb = backgroundColorArgb;
        // A gravity of 0 is stored as 1; any other value is kept as given.
        this.gravity = gravity == 0 ? 1 : gravity;
        // A null isRenderFrame becomes true, while a null isTvsHack becomes false; fontSize and
        // tvsHackHorizontalSpace stay null when not given.
        this.isRenderFrame = isRenderFrame == null || isRenderFrame;
        this.isTvsHack = isTvsHack != null && isTvsHack;
        this.fontSize = fontSize;
        this.tvsHackHorizontalSpace = tvsHackHorizontalSpace;
    }

    @Override
    public String toString() {
        return "CustomLayoutObjectText{" +
                "text='" + text + '\'' +
                ", textColorArgb='" + textColorArgb + '\'' +
                ", backgroundColorArgb='" + backgroundColorArgb + '\'' +
                ", gravity='" + GravityNames.toName(gravity) + '\'' +
                ", isRenderFrame='" + isRenderFrame + '\'' +
                ", fontSize='" + fontSize + '\'' +
                ", tvsHackHorizontalSpace=" + tvsHackHorizontalSpace +
                '}';
    }
}
