/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper. There is no GL thread here:
 * runOnGLThread runs the runnables in order on the main looper.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxHelper {
    private static Activity sActivity;
    private static final Handler sGLThread = new Handler(Looper.getMainLooper());

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static void runOnGLThread(Runnable runnable) {
        sGLThread.post(runnable);
    }

    public static String getCocos2dxPackageName() {
        return sActivity.getPackageName();
    }
}
