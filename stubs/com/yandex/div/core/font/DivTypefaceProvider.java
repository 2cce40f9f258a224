// Stand-in for Yandex DivKit's DivTypefaceProvider (the real SDK is not served here).
package com.yandex.div.core.font;

import android.graphics.Typeface;

public interface DivTypefaceProvider {
    Typeface getRegular();
}
