/*
 * Bridges the native game layer and Android: native methods call into Lua, and static Java methods
 * expose device information, network checks, dialogs, web views, ad and analytics SDKs and toasts.
 * Work moves between threads: UI work is posted with runOnUiThread, and Lua calls are queued on
 * the GL view with queueEvent. Several methods block their caller until the other thread finishes,
 * handing off through a shared monitor and a volatile flag that is cleared before each post and
 * set just before notify. Almost every method reads the static GameActivity.gameActivity, so that
 * must be set before any of them is called.
 */
package com.minelor.spartanwar.utils.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.R;
import com.minelor.spartanwar.google.gcm.GCMUtils;
import com.minelor.spartanwar.utils.alert.CustomAlertDialog;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.sdk.CommonMarketSDKUtils;
import com.minelor.spartanwar.utils.store.StoreUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.spartanwar.utils.webview.WebViewUtils;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.lang.reflect.Field;

public class CommonUtils {
	private final static String TAG = "CommonUtils";
	private final static boolean DEBUG = true;
	private final static String RELEASE_KEY_HASH = "F863D5FA93593EF3302F77EBE145AB8F";

	/**
	 * Monitor shared by every blocking UI-thread handoff (alert view and all web view methods);
	 * the UI runnable and the waiting caller both synchronize on it.
	 */
	private static String GLThreadLock = "";
	/**
	 * Completion flag for the GLThreadLock handoff; each blocking method clears it before posting,
	 * so a true value left by an earlier call cannot end the new wait early.
	 */
	private static volatile boolean isMainThreadFinished = false;
	/**
	 * Monitor for the reverse handoff in onBackPressed, where the caller waits on the GL thread
	 * instead of the UI thread.
	 */
	private static String backPressLock = "";
	private static volatile boolean isNativeComplete = false;
	/**
	 * Holds Lua's answer from the GL thread until the waiting caller reads it; volatile so the
	 * value written on the GL thread is seen by the caller.
	 */
	private static volatile boolean isLuaHandled = false;

	/**
	 * 初始化本地(JNI)方法
	 */
	public static void init() {
		// Native initialisation; the native methods declared below rely on it.
		initJNI();
	}
	
	public native static void restartGame();
	
	public static void killSelf() {
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
	
	/**
	 * Looks the name up as a public field of R.string by reflection and loads that resource; an
	 * unknown name throws inside the try, is logged, and the method falls back to an empty string.
	 */
	public static String getXMLStringByName(String name) {
		String returnStr = "";

		try {
			Field strField = R.string.class.getField(name);

			if (strField != null) {
				int strResInt = strField.getInt(null);
				returnStr = GameActivity.gameActivity.getString(strResInt);
			}
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}

		return returnStr;
	}

	/**
	 * 获得游戏版本号
	 * 
	 * @return 当前游戏版本号
	 */
	public static String getAppVersion() {
		return DeviceInfo.getVersionName();
	}

	/**
	 * 获得设置的时区
	 * 
	 * @return 当前设置的时区
	 */
	public static String getTimeZone() {
		return DeviceInfo.getTimeZone();
	}

	/**
	 * 获得udid
	 */
	public static String getUDID() {
		return DeviceInfo.getUdid();
	}

	/**
	 * 获得OpenUDID
	 */
	public static String getOpenUDID() {
		return DeviceInfo.getOpenUdid();
	}

	/**
	 * 获得 deviceToken
	 */
	public static String getDeviceToken() {
		return DeviceInfo.getGCMRegId();
	}

	/**
	 * 获得AndroidId
	 */
	public static String getAndroidId() {
		return DeviceInfo.getAndroidId();
	}

	/**
	 * 获得设备Id
	 */
	public static String getDeviceId() {
		return DeviceInfo.getDeviceId();
	}
	
	/**
	 * 获得Google的advertiser id
	 */
	public static String getGoogleAdID() {
		return DeviceInfo.getGoogleAdID();
	}

	/**
	 * 获得mac地址
	 */
	public static String getMacAddress() {
		return DeviceInfo.getMacAddress();
	}

	public static int getDragPixes() {
		DisplayMetrics dm = new DisplayMetrics();
		GameActivity.gameActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);

		// Scales a 6-pixel drag threshold by vertical density against a base of 132 dpi,
		// truncating: at 320 ydpi, 6*320/132 = 14.5, giving 14; at 132 ydpi it stays 6.
		int dragPixes = (int) (6 * dm.ydpi / 132);

		DebugUtil.LogDebug(TAG, String.format(
				"x.dpi: %f, y.dpi: %f, dragPixes: %d", dm.xdpi, dm.ydpi,
				dragPixes));
		return dragPixes;
	}

	/**
	 * 获得游戏名字
	 */
	public static String getGameName() {
		return DeviceInfo.getAppName();
	}
	
	
	
	/**
	 * 获得系统语言代码
	 */
	public static String getDeviceLanguage() {
		return DeviceInfo.getLanguage();
	}

	/**
	 * 获得组建名
	 */
	public static String getBundleIdentifier() {
		return DeviceInfo.getPackageName();
	}

	/**
	 * 获得手机型号
	 */
	public static String getDeviceVersion() {
		return DeviceInfo.getDeviceVersion();
	}

	/**
	 * 获得系统版本号
	 */
	public static String getOSVersion() {
		return DeviceInfo.getOsVersion();
	}

	

	public static long getDeviceTotalMemSize() {
		return DeviceInfo.getTotalMem();
	}

	public static long getDeviceAvailMemSize() {
		return DeviceInfo.getAvailMem();
	}

	
	
	/**
	 * 待机模式开关,true关,false开
	 */
	public static void disableIdleTimer(boolean disable) {
		// The work is sent to the game handler as a message, so the wake lock is acquired or
		// released later, on that handler's thread.
		if (disable) {
			GameActivity.gameHandler.sendEmptyMessage(GameActivity.MSG_ACQUIRE_WAKE_LOCK);
		} else {
			GameActivity.gameHandler.sendEmptyMessage(GameActivity.MSG_RELEASE_WAKE_LOCK);
		}
	}

	/**
	 * 检测手机网络是否有连接(wifi)
	 * 
	 * @return 结果，是否存在可用wifi，网络;一单方有网络，返回１,否则返回0。
	 */
	public static int isReachableWifi() {
		int rs = 0;
		ConnectivityManager conManager = DeviceInfo.getConnectManager();
		// check wifi
		if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
			NetworkInfo managedInfo = conManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (managedInfo != null) {
				if (managedInfo.isConnected())
					rs = 1;
			}
		}
		return rs;
	}

	/**
	 * 检测网络连接
	 */
	public static int isNetConnected() {
		int rs = 0;
		// Mobile data is checked first; Wi-Fi is checked only if mobile is not connected. Result
		// is 1 if either is connected, otherwise 0.
		if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_MOBILE)) {
			NetworkInfo info = DeviceInfo.getConnectManager().getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE);
			if (info != null) {
				if (info.isConnected()) {
					rs = 1;
				}
			}
		}
		// check wifi
		if (rs == 0
				&& ConnectivityManager
						.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
			NetworkInfo info = DeviceInfo.getConnectManager().getNetworkInfo(
					ConnectivityManager.TYPE_WIFI);
			if (info != null) {
				if (info.isConnected())
					rs = 1;
			}
		}
		return rs;
	}

	/**
	 * 检查签名
	 */
	public static boolean isUsingReleaseKey() {
		// Compares the app's signing key hash with the constant above; true only on an exact,
		// case-sensitive match.
		return DeviceInfo.getKeyHash().equals(RELEASE_KEY_HASH);
	}


	/**
	 * 显示弹出对话框
	 * 
	 * @param tag
	 *            tag
	 */
	public static void showAlertView(final String message,
			final int tag) {
		// Blocks the calling thread until the dialog has been shown on the UI thread, so the
		// caller must not be the UI thread itself, or it would wait on work that can never run.
		isMainThreadFinished = false;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (GLThreadLock) {

					CustomAlertDialog alertDialog = new CustomAlertDialog(
							GameActivity.gameActivity);
					alertDialog
							.setAlertTag(tag)
							.setMessageTxt(message == null ? "" : message)
							.setPositiveBtn(GameActivity.gameActivity.getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The tag is read back from the dialog and passed to
											// Lua on the GL thread, so Lua can tell which alert
											// was dismissed; since the dialog is not cancelable,
											// the OK button is the only way out.
											CustomAlertDialog alert = (CustomAlertDialog) dialog;
											final int alertTag = alert
													.getAlertTag();
											GameActivity.gameActivity.mGLView
													.queueEvent(new Runnable() {

														@Override
														public void run() {
															callLuaOnAlertViewCanceled(alertTag);
														}

													});
										}
									}).setCancelable(false);

					alertDialog.show();
					// Set inside the lock, before notify, so the waiter's loop sees true when it
					// wakes.
					isMainThreadFinished = true;
					GLThreadLock.notify();
				}
			}
		});
		synchronized (GLThreadLock) {
			// The loop re-checks the flag, so a notify that fires before wait starts, or a
			// spurious wakeup, cannot end the wait too early or make it hang.
			while (!isMainThreadFinished) {
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}

	}

	/**
	 * 发送邮件
	 * 
	 * @param receiver
	 *            收件人
	 * @param subject
	 *            主题
	 * @param content
	 *            内容
	 * @return 是否可以发送邮件
	 */
	public static boolean sendMail(String receiver, String subject,
			String content) {
		// Always returns true once the chooser is started, whether or not a mail app is installed
		// or the user sends anything.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { receiver });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT,content);
		GameActivity.gameActivity.startActivity(Intent.createChooser(intent,
				GameActivity.gameActivity.getString(R.string.send_mail_tip)));
		return true;
	}

	public native static void callLuaHandleWebViewURL(String url);

	private native static boolean callLuaOnBackPressed();

	private native static void callLuaOnPause();

	private native static void callLuaOnResume();

	private native static void initJNI();

	private native static void releaseJNI();

	private native static void callLuaOnAlertViewCanceled(int alertTag);

	private native static void callTapjoyEarnedCallback();

	public static void showMoreApps() {
		DebugUtil.LogDebug(TAG, "Chartboost showMoreApps");
		Chartboost.sharedChartboost().showMoreApps();
	}

	public static void showInterstitial(String where) {
		DebugUtil.LogDebug(TAG, "Chartboost showInterstitial, name: "
				+ where);
		// An empty location name uses Chartboost's default interstitial; any other name is passed
		// through as the location.
		if (where.length() == 0) {
			Chartboost.sharedChartboost().showInterstitial();
		} else {
			Chartboost.sharedChartboost().showInterstitial(where);
		}
	}

	/**
	 * Does nothing unless the Tapjoy connection is up. Both the offer wall closing and points
	 * being earned queue the same native callback on the GL thread, so Lua may be told more than
	 * once for one visit.
	 */
	public static void showTapjoyOfferwall(String userId) {
		if (CommonMarketSDKUtils.isConnectedToTapjoy()) {
			DebugUtil.LogDebug(TAG,
					"showTapjoyOfferwall, userId: " + userId);
			TapjoyConnect.getTapjoyConnectInstance().setUserID(userId);
			TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(
					new TapjoyViewNotifier() {

						@Override
						public void viewWillOpen(int arg0) {

						}

						@Override
						public void viewWillClose(int arg0) {

						}

						@Override
						public void viewDidOpen(int arg0) {

						}

						@Override
						public void viewDidClose(int arg0) {
							runOnGLThread(new Runnable() {
								@Override
								public void run() {
									callTapjoyEarnedCallback();
								}
							});
						}

					});

			TapjoyConnect.getTapjoyConnectInstance()
					.setEarnedPointsNotifier(new TapjoyEarnedPointsNotifier() {
						@Override
						public void earnedTapPoints(int amount) {
							runOnGLThread(new Runnable() {
								@Override
								public void run() {
									callTapjoyEarnedCallback();
								}
							});
						}
					});

			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					TapjoyConnect.getTapjoyConnectInstance().showOffers();
				}
			});
		}
	}

	/**
	 * Maps the Lua language code to an iOS-style code (unknown codes become "en"), then stores it
	 * through the overload below.
	 */
	public static void setLocale(String iOSLuaLanguageCode) {
		DebugUtil.LogInfo(TAG, "from lua set language: "
				+ iOSLuaLanguageCode);
		String language = LocaleUitls.getIOSLanguageCodeFromLua(iOSLuaLanguageCode);
		setLocale(GameActivity.gameActivity, language);
	}

	public static void setLocale(final Activity activity, final String iOSLanguageCode) {
		// Skips the write when the code equals the language already stored; otherwise only the
		// preference is saved, and the activity argument is not used.
		if(iOSLanguageCode.equals(DataUtils.getGameSetLanguageCode())) {
			DebugUtil.LogWarn(TAG, String.format("Already set to language: %s, do nothing", iOSLanguageCode));
			return;
		}

		DataUtils.saveStringValue("KEY_USER_SET_LANGUAGE", iOSLanguageCode);
	}

	/**
	 * Same blocking UI handoff as showAlertView: waits until WebViewUtils has created the view,
	 * then always returns true.
	 */
	public static boolean createWebview(final String url, final int x, final int y,
										final int w, final int h) {
		isMainThreadFinished = false;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				synchronized (GLThreadLock) {
					WebViewUtils.createWebView(url, x, y, w, h);
					isMainThreadFinished = true;
					GLThreadLock.notify();
				}
			}
		});

		synchronized (GLThreadLock) {
			while (!isMainThreadFinished) {
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}

		return true;
	}

	/**
	 * Blocks until the web view is opened on the UI thread; the return value is always true.
	 */
	public static boolean openWebview(final String url, final int x, final int y,
			final int w, final int h) {
		isMainThreadFinished = false;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				synchronized (GLThreadLock) {
					WebViewUtils.openWebview(url, x, y, w, h);

					isMainThreadFinished = true;
					GLThreadLock.notify();
				}
			}
		});

		synchronized (GLThreadLock) {
			while (!isMainThreadFinished) {
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}

		return true;
	}

	/**
	 * Blocks until the visibility change has run on the UI thread.
	 */
	public static void hideWebview(final boolean hide) {
		isMainThreadFinished = false;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				synchronized (GLThreadLock) {
					WebViewUtils.hideWebView(hide);
					isMainThreadFinished = true;
					GLThreadLock.notify();
				}
			}
		});

		synchronized (GLThreadLock) {
			while (!isMainThreadFinished) {
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}
	}

	/**
	 * Blocks until destruction has run on the UI thread, so the caller can rely on the view being
	 * gone when this returns.
	 */
	public static void destroyWebview() {
		isMainThreadFinished = false;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				synchronized (GLThreadLock) {
					WebViewUtils.destroyWebView();
					isMainThreadFinished = true;
					GLThreadLock.notify();
				}
			}

		});

		synchronized (GLThreadLock) {
			while (!isMainThreadFinished) {
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}
	}

	/**
	 * Blocks until the move has run on the UI thread.
	 */
	public static void moveWebview(final int x, final int y) {
		isMainThreadFinished = false;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				synchronized (GLThreadLock) {
					WebViewUtils.moveWebView(x, y);
					isMainThreadFinished = true;
					GLThreadLock.notify();
				}
			}

		});

		synchronized (GLThreadLock) {
			while (!isMainThreadFinished) {
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}
	}

	/**
	 * Logged at once on the calling thread; the Flurry report itself is posted to the UI thread
	 * and sent later.
	 */
	public static void addFlurryError(final String errorId, final String message,
			final String errorStr) {
		DebugUtil.LogDebug(TAG,
				String.format(
						"addFlurryError, errorId: %s, message: %s, errorStr: %s",
						errorId, message, errorStr));

		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				FlurryAgent
						.onError(errorId, message, errorStr);
			}

		});
	}

	/**
	 * GCM registration and restarting verification of unfinished store orders both run later on
	 * the UI thread, in that order.
	 */
	public static void onGameLoadingFinished() {
		DebugUtil.LogDebug(TAG, "onGameLoadingFinished");

		runOnUIThread(new Runnable() {

			@Override
			public void run() {
				GCMUtils.registerGCMService(GameActivity.gameActivity);
				//打开验证队列
				StoreUtils.startVerifyUnfinishedOrders();
			}
		});
	}

	/**
	 * Lua resume and pause callbacks are only queued on the GL thread, so this returns before Lua
	 * has run them.
	 */
	public static void onLuaResume() {
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

			@Override
			public void run() {
				callLuaOnResume();
			}

		});
	}

	public static void onLuaPause() {
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

			@Override
			public void run() {
				callLuaOnPause();
			}

		});
	}

	/**
	 * 当返回键按下时，在GL线程中询问Lua层是否已处理返回消息，并等待结果
	 * 
	 * @return Lua层是否已处理
	 */
	public static boolean onBackPressed() {

		// Both flags are cleared before queueing, so the wait below is for this call's answer
		// only; the caller blocks until Lua has replied on the GL thread.
		isLuaHandled = false;
		isNativeComplete = false;
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

			@Override
			public void run() {
				synchronized (backPressLock) {
					isLuaHandled = callLuaOnBackPressed();
					isNativeComplete = true;
					backPressLock.notify();
				}
			}
		});

		synchronized (backPressLock) {
			while (!isNativeComplete) {
				try {
					backPressLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}

		return isLuaHandled;
	}

	/**
	 * Queues the native release on the GL thread and returns at once; nothing waits for it to
	 * finish.
	 */
	public static void purge() {
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

			@Override
			public void run() {
				releaseJNI();
			}

		});
	}

	/**
	 * resId is a string resource id; padding is 10 px on each side, text 18 sp.
	 */
	public static TextView getCustomTitle(int resId) {
		TextView tv = new TextView(GameActivity.gameActivity);
		tv.setText(resId);
		tv.setPadding(10, 10, 10, 10);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		return tv;
	}
	
	//------------------------------
	//Toast
	public static void showToastTop(String msg) {
		Toast toast = Toast.makeText(GameActivity.gameActivity,
				msg, Toast.LENGTH_SHORT);
		// Centred horizontally and placed 20 px below the top edge.
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
		toast.show();
	}
	
	public static void showToastTop(int resId) {
		Toast toast = Toast.makeText(GameActivity.gameActivity,
				resId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
		toast.show();
	}
	
	public static void showToastCenter(String msg) {
		Toast toast = Toast.makeText(GameActivity.gameActivity,
				msg, Toast.LENGTH_SHORT);
		// Centred both ways with no offset.
		toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}
	
	public static void showToastCenter(int resId) {
		Toast toast = Toast.makeText(GameActivity.gameActivity,
				resId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}
	
	/**
	 * 在UI线程中运行Runnable
	 * 
	 * @param r
	 *            要运行的Runnable
	 */
	public static void runOnUIThread(Runnable r) {
		GameActivity.gameActivity.runOnUiThread(r);
	}
	
	/**
	 * 在GL线程中运行Runnable
	 * @param r
	 */
	public static void runOnGLThread(Runnable r) {
		// When the GL view is null the runnable is dropped without running; the methods above that
		// call mGLView.queueEvent directly have no such check.
		if (GameActivity.gameActivity.mGLView != null) {
			GameActivity.gameActivity.mGLView.queueEvent(r);
		}
	}
}
