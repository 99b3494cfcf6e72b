package org.cocos2dx.lua;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxAudioFocusManager;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Static bridge for Lua. Every static method uses mActivity, and the dialogs use the handler, so
 * the constructor must run first.
 */
public class DeviceInfo {
	private static int sBuildVersion;

	private static DeviceInfo sInstance;
	private static Activity mActivity;
	public static Handler handler;
	public static String mTitle;
	public static String mContent;
	public static String mBtn1Str;
	public static int mBtn1Callback;
	public static String mBtn2Str;
	public static int mBtn2Callback;

    public DeviceInfo(final Activity activity) {
		sInstance = this;
    	mActivity = activity;
		registerDialogHandler();
    }

	public DeviceInfo getInstance() {
    	return sInstance;
    }

	/**
	 * The no-argument Handler binds to the constructing thread's looper. The constructor runs in
	 * the activity's onCreate, so dialogs posted here are built on the UI thread even when
	 * showDialog1/2 are called from the GL thread.
	 */
	private static void registerDialogHandler(){
		handler = new Handler() {
				@Override  
		         public void handleMessage(Message msg) {  
		            // what 1 builds a one-button dialog and 2 a two-button one. Any other value
		            // only shows a toast.
		            switch (msg.what) {  
		 				case 1:
		 					try {  
								// The text and handles travel in the message, so a later showDialog
								// call before this one is handled or clicked does not change it.
								final String[] texts = (String[]) msg.obj;
								final int btn1Callback = msg.arg1;
								AlertDialog.Builder builder = new  AlertDialog.Builder(mActivity); 
								builder.setTitle(texts[0]);
								builder.setMessage(texts[1]);
								builder.setCancelable(false);
								builder.setPositiveButton(texts[2], (DialogInterface dialog, int which) -> {
										// Lua functions must run on the GL thread, so the click
										// hops there before calling and then releasing the handle.
										Cocos2dxHelper.runOnGLThread(new Runnable() {
												public void run() {
													Cocos2dxLuaJavaBridge.callLuaFunctionWithString(btn1Callback,"");			
													Cocos2dxLuaJavaBridge.releaseLuaFunction(btn1Callback);
												}
										});
									});
								builder.show();
					        }catch (Exception e){  
					                e.printStackTrace(); 
							}  
							break;
						case 2:
		 					try {  
								final String[] texts = (String[]) msg.obj;
								final int btn1Callback = msg.arg1;
								final int btn2Callback = msg.arg2;
								AlertDialog.Builder builder = new  AlertDialog.Builder(mActivity); 
								builder.setTitle(texts[0]);
								builder.setMessage(texts[1]);
								builder.setCancelable(false);
								builder.setPositiveButton(texts[2], (DialogInterface dialog, int which) -> {
										Cocos2dxHelper.runOnGLThread(new Runnable() {
												public void run() {
													Cocos2dxLuaJavaBridge.callLuaFunctionWithString(btn1Callback,"");			
													Cocos2dxLuaJavaBridge.releaseLuaFunction(btn1Callback);
													// Both handles are released whichever button fires,
													// so neither outlives the non-cancelable dialog.
													Cocos2dxLuaJavaBridge.releaseLuaFunction(btn2Callback);
												}
										});
									});
								builder.setNeutralButton(texts[3], (DialogInterface dialog, int which) -> {
										Cocos2dxHelper.runOnGLThread(new Runnable() {
												public void run() {
													Cocos2dxLuaJavaBridge.callLuaFunctionWithString(btn2Callback,"");			
													Cocos2dxLuaJavaBridge.releaseLuaFunction(btn1Callback);
													Cocos2dxLuaJavaBridge.releaseLuaFunction(btn2Callback);
												}
										});
									});
								builder.show();
					        }catch (Exception e){  
					                e.printStackTrace(); 
							}  
							break;  
		 				default:
		            		Toast.makeText(mActivity, "cc", Toast.LENGTH_LONG).show();
		            }
		        }
         };
	}

	//设备号
    public static String getMachineCode()
    {
    	String udid = new DeviceUuidFactory(mActivity).getDeviceUuid().toString();
		Log.e("UDID","udid: " + udid);	
        return udid;
    }
	
	//网络连通状态
	public static int IsNetworkAvailable() {  
			// Result: 0 means no usable network, 1 means some network is connected, 2 means Wi-Fi
			// is connected or connecting.
			int ret = 0;
			ConnectivityManager cm = (ConnectivityManager) mActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);  
			if (cm == null) {  
				 Log.d("111", "无网络状态0！！！");  
				return ret;  
			} else {  
				 NetworkInfo[] info = cm.getAllNetworkInfo();  
				 if (info == null) {  
					 Log.d("111", "无网络状态1！！！");  
					
			} else {  
				NetworkInfo activeInfo = cm.getActiveNetworkInfo();  
				if(activeInfo==null){  
				 Log.d("111", "无网络状态2！！！");  	
			}  else{  
				if(!activeInfo.isAvailable()){  
						 Log.d("111", "无网络状态3！！！");  
					
			} else {  
				// Any connected entry in the full list sets 1, not only the active network.
				for (int i = 0; i < info.length; i++) {  
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {  
						Log.d("111", "有网络状态1！！！");  
						ret = 1;
				}  
			}  
			if (ret == 1) {  
					// Checked only after a connection is found, so 2 always implies 1 was reached
					// first.
					if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {  
						 Log.d("111", "有网络状态2！！！");  
						ret = 2;
				}  
				} 
			}  
			}  
		}  
	}  
	return ret; 
	}

	public static String getPhoneName() {
		return (Build.PRODUCT + "," + Build.MODEL);
	}

	public static String getPhoneVersion() {
		// Release string and SDK level joined by a comma, e.g. "9,28".
		return (Build.VERSION.RELEASE+ "," + Build.VERSION.SDK);
	}
	
	public static String getSkPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + Cocos2dxHelper.getCocos2dxPackageName();
	}
	
	public static void ExitGame() {
		// Exit is left to the Lua global G_ExitGameCallBack. Nothing is closed on the Java side.
		Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("G_ExitGameCallBack", "0");
            }
        });
	}
	
	public static void Vibrate() {
		Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE) ;
		// Duration is in milliseconds: half a second.
		v.vibrate(500);
	}

	public void setBuildVersion(int buildVersion) {
		 sBuildVersion = buildVersion;
	}
	public static String getCurrentLanguage() {
	     Locale locale;
	     // API 24 replaced the single locale with a list, and entry 0 is the primary locale. The
	     // result looks like "en_US", or "en_" when no country is set.
	     if (Build.VERSION.SDK_INT >= 24) {
	          locale = mActivity.getResources().getConfiguration().getLocales().get(0);
	     } else {
	          locale = mActivity.getResources().getConfiguration().locale;
	     }
	     return locale.getLanguage() + "_" + locale.getCountry();
	}
	
	/*打印日志*/
	public static void printLog(String info) {
		Log.e("yyp ", info);
	}

	public static int getBuildVersion() {
        return sBuildVersion;
    }

	//打开新版本下载链接
	public static void downloadNewVersion(String strurl) {
		Uri uri = Uri.parse(strurl);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		mActivity.startActivity(it);
	}

	public static void showDialog1(String title,String content,String btn1Str,int btn1Callback) {
		mTitle = title;
		mContent = content;
		mBtn1Str = btn1Str;
		mBtn1Callback = btn1Callback;
		Message msg = new Message();  
        msg.what = 1;  
        msg.arg1 = btn1Callback;
        msg.obj = new String[] {title, content, btn1Str};
        handler.sendMessage(msg); 
	}

	//show dialog
	public static void showDialog2(String title,String content,String btn1Str, String btn2Str, int btn1Callback,int btn2Callback) {

		mTitle = title;
		mContent = content;
		mBtn1Str = btn1Str;
		mBtn2Str = btn2Str;
		mBtn1Callback = btn1Callback;
		mBtn2Callback = btn2Callback;
		Message msg = new Message();  
        msg.what = 2;  
        msg.arg1 = btn1Callback;
        msg.arg2 = btn2Callback;
        msg.obj = new String[] {title, content, btn1Str, btn2Str};
        handler.sendMessage(msg); 
	}

	// 保存屏幕到文件
	public static void saveScreenToFile(String screenIconPath)
	{
		View decorView = mActivity.getWindow().getDecorView();
		// Renders the window through its drawing cache and writes a PNG. The quality value 100
		// does not matter for lossless PNG. Write failures return silently.
		decorView.setDrawingCacheEnabled(true);
		decorView.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(decorView.getDrawingCache());
		if(bitmap != null){
			try{
				File file = new File(screenIconPath);
				FileOutputStream outputStream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				outputStream.flush();
				outputStream.close();
			}catch(Exception e){
				return;
			}
		}
	}

	public static int getMemorySize(){
		ActivityManager activityManager = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// Whole gigabytes, truncated: 3,900,000,000 bytes / 1024³ ≈ 3.63, so the result is 3.
		return (int)(memoryInfo.totalMem / 1024 / 1024 / 1024);
	}

	public static String getDebugMemoryInfo() {
		ActivityManager activityManager = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// Values are in megabytes, e.g. {"total":3719,"available":1204}.
		return String.format("{\"total\":%d,\"available\":%d}", (int)(memoryInfo.totalMem / 1024 / 1024), (int)(memoryInfo.availMem / 1024 / 1024));
	}

	public static String getOpenGLESVersion() {
		ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// Dots are removed, so "3.2" becomes "32".
		return info.getGlEsVersion().replace(".", "");
	}

	public static void showOpenGLESNotSupportView(String title, String confirmStr, String openglVersion) {
		try {
			// Meant for a thread without a looper. Looper.loop() blocks the caller, and the button
			// ends the process, so the loop never returns normally.
			Looper.prepare();
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			// openglVersion becomes the dialog title and title becomes the message.
			builder.setTitle(openglVersion);
			builder.setMessage(title);
			builder.setCancelable(false);
			builder.setPositiveButton(confirmStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mActivity.finish();
					System.exit(0); // 强制关闭应用
				}
			});
			builder.show();
			Looper.loop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isThirdLaunch() {
		boolean thirdLaunch;
		try {
			ApplicationInfo appInfo = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
			// A missing key gives false. A missing meta-data bundle throws and is also caught as
			// false.
			thirdLaunch = appInfo.metaData.getBoolean("thirdLaunch");
		} catch (Exception e) {
			e.printStackTrace();
			thirdLaunch = false;
		}
		return thirdLaunch;
	}

	public static String getCPUABI() {
		return Build.CPU_ABI;
	}

	public static void copyToClipboard(final String text, final int copyCallback) {
		final Context context = mActivity;
		try {
			Runnable runnable = new Runnable() {
				public void run() {
					// The clipboard is set on the UI thread. On success the Lua callback receives
					// the copied text.
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("Copied Text", text);
					clipboard.setPrimaryClip(clip);
					Cocos2dxHelper.runOnGLThread(new Runnable() {
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(copyCallback, text);
						}
					});
				}
			};
			mActivity.runOnUiThread(runnable);
		} catch (Exception e) {
			// This catch covers only posting the runnable. "0" is sent only if scheduling it
			// throws, not if the copy itself fails.
			e.printStackTrace();
			Cocos2dxHelper.runOnGLThread(new Runnable() {
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(copyCallback, "0");
				}
			});
		}
	}

	public static void pauseOtherAppsMusic() {
        // Taking audio focus is what pauses other apps. Unregistering releases it so they can
        // resume.
        Cocos2dxAudioFocusManager.registerAudioFocusListener(mActivity);
    }

    public static void resumeOtherAppsMusic() {
        Cocos2dxAudioFocusManager.unregisterAudioFocusListener(mActivity);
    }
}
