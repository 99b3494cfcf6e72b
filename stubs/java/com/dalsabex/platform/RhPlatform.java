/*
 * Stand-in for the publisher's platform SDK (not rebuilt): each lifecycle event is logged.
 */
package com.dalsabex.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Arrays;

public class RhPlatform {
    private static final String TAG = "RhPlatform";
    private static final RhPlatform INSTANCE = new RhPlatform();

    public static RhPlatform getInstance() {
        return INSTANCE;
    }

    private void event(Activity activity, String name) {
        Log.i(TAG, name + " " + activity.getClass().getSimpleName());
    }

    public void onCreate(Activity activity) { event(activity, "onCreate"); }
    public void onStart(Activity activity) { event(activity, "onStart"); }
    public void onPause(Activity activity) { event(activity, "onPause"); }
    public void onResume(Activity activity) { event(activity, "onResume"); }
    public void onStop(Activity activity) { event(activity, "onStop"); }
    public void onRestart(Activity activity) { event(activity, "onRestart"); }
    public void onDestroy(Activity activity) { event(activity, "onDestroy"); }

    public void onNewIntent(Activity activity, Intent intent) {
        event(activity, "onNewIntent " + intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        event(activity, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        event(activity, "onConfigurationChanged " + newConfig.orientation);
    }

    public void onRequestPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        event(activity, "onRequestPermissionResult " + requestCode + " " + Arrays.toString(permissions)
                + " " + Arrays.toString(grantResults));
    }
}
