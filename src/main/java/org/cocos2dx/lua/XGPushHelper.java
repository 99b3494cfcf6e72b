/*
 * Push helper whose constructor and registerPush do nothing and whose getToken always returns an
 * empty string.
 */
package org.cocos2dx.lua;

import android.app.Activity;

public class XGPushHelper {
	public static String pushToken;
	public static Activity mActivity = null;
	public XGPushHelper(final Activity activity) {
	}
	
	public static void registerPush(String account, int listenner) {
		//alwyas empty
	}
	
    public static String getToken() {
		return "";
	}
}
