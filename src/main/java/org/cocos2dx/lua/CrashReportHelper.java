/*
 * Static wrappers that forward a user id, typed custom keys and log lines to the shared
 * FirebaseCrashlytics instance so they travel with later crash reports; the constructor only
 * stores the activity in a static field, and every other method is static and can be called
 * without an instance.
 */
package org.cocos2dx.lua;

import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReportHelper {

	public static Activity mActivity;

	public CrashReportHelper(Activity activity) {
		mActivity = activity;
	}
	
	public static void setUserId(String userId) {
		FirebaseCrashlytics.getInstance().setUserId(userId);
	}
	
	public static void setCustomKey(String key, String value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public static void setCustomKey(String key, int value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}
	public static void setCustomKey(String key, boolean value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}
	public static void setCustomKey(String key, float value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}
	public static void setCustomKey(String key, double value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public static void log(String msg) {
		FirebaseCrashlytics.getInstance().log(msg);
	}
}
