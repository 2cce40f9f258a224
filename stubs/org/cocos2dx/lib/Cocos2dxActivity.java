// Stand-in for Cocos2d-x's Cocos2dxActivity (the game engine is not here): loads the game's
// native library named by the manifest's android.app.lib_name, lays out the frame with the
// GL view, and runs GL-thread work on the main looper.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;
    protected FrameLayout mFrameLayout;
    protected boolean nativeLibrariesLoaded;
    private Cocos2dxGLSurfaceView mGLSurfaceView;
    private final Handler mGLHandler = new Handler(Looper.getMainLooper());

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            onLoadNativeLibraries();
            nativeLibrariesLoaded = true;
        } catch (UnsatisfiedLinkError | PackageManager.NameNotFoundException e) {
            nativeLibrariesLoaded = false;
            return;
        }
        sContext = this;
        mFrameLayout = new FrameLayout(this);
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        mFrameLayout.addView(mGLSurfaceView);
        setContentView(mFrameLayout);
    }

    protected void onLoadNativeLibraries() throws PackageManager.NameNotFoundException {
        ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        System.loadLibrary(info.metaData.getString("android.app.lib_name"));
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public void runOnGLThread(Runnable runnable) {
        mGLHandler.post(runnable);
    }
}
