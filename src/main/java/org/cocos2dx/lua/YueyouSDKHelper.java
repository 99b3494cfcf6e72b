package org.cocos2dx.lua;

import android.app.Activity;

/**
 * Created in YueyouActivity.onCreate. The constructor only records the activity.
 */
public class YueyouSDKHelper {

	public static Activity mActivity;

	public YueyouSDKHelper(Activity activity) {
		mActivity = activity;
	}
}
