/*
 * Main game activity: extends the Cocos2d-x activity, creates the helpers that expose device and
 * SDK functions to Lua, and forwards each lifecycle, intent, result, configuration and permission
 * callback except focus changes to the RhPlatform singleton after the base class handles it. It
 * also keeps the screen on and sends back-key releases to a Lua global function.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.dalsabex.platform.RhPlatform;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class YueyouActivity extends Cocos2dxActivity{
    static Context context;
	public static YueyouActivity instance;
	public static XGPushHelper mXGPushHelper;
    private static YueyouSDKHelper mYueyouSDKHelper;
	private static DeviceInfo  mDeviceInfo;
	
	 protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place when the base activity sets
        // itself up.
        super.setEnableVirtualButton(false);
        super.onCreate(savedInstanceState);
        // Static handles let other code reach the running activity and the application context.
        instance = this;
        context = getApplicationContext();
		
		RhPlatform.getInstance().onCreate(this);

        mYueyouSDKHelper = new YueyouSDKHelper(this);

        // Runs on the UI thread here, which matters: the DeviceInfo constructor stores the
        // activity statically and binds its dialog handler to the current looper.
        mDeviceInfo = new DeviceInfo(this);

        mXGPushHelper  = new XGPushHelper(this);
		mDeviceInfo.setBuildVersion(0);

		// Keeps the display on while this window is visible.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
	
	@Override
    public void onStart() {
        super.onStart();
		RhPlatform.getInstance().onStart(this);
    }

	@Override
	protected void onPause() {
		super.onPause();
		RhPlatform.getInstance().onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		RhPlatform.getInstance().onResume(this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		RhPlatform.getInstance().onNewIntent(this,intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		RhPlatform.getInstance().onActivityResult(this,requestCode,resultCode,data);
	}

	@Override
	public void onStop() {
		super.onStop();
		RhPlatform.getInstance().onStop(this);
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		RhPlatform.getInstance().onDestroy(this);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		RhPlatform.getInstance().onRestart(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		RhPlatform.getInstance().onConfigurationChanged(this,newConfig);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		RhPlatform.getInstance().onRequestPermissionResult(this, requestCode, permissions , grantResults);
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only a release with repeat count 0 passes, so one back press calls Lua once rather than
		// once each for the down, up and repeat events.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
			Cocos2dxHelper.runOnGLThread(new Runnable() {
				public void run() {
					// Posted to the GL thread where Lua runs; the event still goes to super
					// afterwards, so default back handling also takes place.
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("G_BackPressCallBack", "0");
				}
			});
		}
		return super.dispatchKeyEvent(event);
	}
}
