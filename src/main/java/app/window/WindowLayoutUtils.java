/*
 * Static helper that stores the given cutout mode on window layout parameters, without validating
 * it.
 */
package app.window;

import android.view.WindowManager;

public abstract class WindowLayoutUtils {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
