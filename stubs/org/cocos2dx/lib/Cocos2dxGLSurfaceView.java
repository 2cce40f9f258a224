// Stand-in for Cocos2d-x's GL surface view: a plain view (the engine's renderer is not here).
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
    private static boolean sMultipleTouchEnabled = true;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    /**
     * Only stored here; nothing reads it, while Cocos2d-x checks it when handling touches.
     */
    public static void setMultipleTouchEnabled(boolean enabled) {
        sMultipleTouchEnabled = enabled;
    }
}
