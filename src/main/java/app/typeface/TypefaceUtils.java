/*
 * Static helper that returns the regular typeface from a given typeface provider.
 */
package app.typeface;

import android.graphics.Typeface;

import com.yandex.div.core.font.DivTypefaceProvider;

public abstract class TypefaceUtils {
    public static Typeface getRegularTypeface(DivTypefaceProvider provider) {
        return provider.getRegular();
    }
}
