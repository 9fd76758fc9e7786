/*
 * Chartboost is started in onCreate and then follows onStart, onStop, onBackPressed and purge.
 * Tapjoy is asked to connect once in onCreate, and its notifier records the outcome in a shared
 * flag that isConnectedToTapjoy reads. Flurry sessions open in onStart and close in onStop.
 * trackGooglePurchase and trackPurchase send purchases to Flurry as named events carrying string
 * parameters. onResume, onPause and onNewIntent do nothing.
 */
package com.minelor.spartanwar.utils.sdk;

import android.app.Activity;
import android.content.Intent;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.minelor.spartanwar.google.billing.v3.Purchase;
import com.minelor.spartanwar.google.billing.v3.data.SkuDetails;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;

import java.util.HashMap;

/**
 * The one place where GameActivity's life cycle reaches the market SDKs (Chartboost, Tapjoy, Flurry).
 */
public class CommonMarketSDKUtils {
	private static final String TAG = "CommonMarketSDKUtils";

	private static final String CHARTBOOST_APP_ID = "YOUR_CHARTBOOST_APP_ID";
	private static final String CHARTBOOST_APP_SIGNATURE = "YOUR_CHARTBOOST_APP_SIGNATURE";
	private static final String TAPJOY_APP_ID = "YOUR_TAPJOY_APP_ID";
	private static final String TAPJOY_SECRET_KEY = "YOUR_TAPJOY_SECRET_KEY";
	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	/**
	 * The notifier writes this and isConnectedToTapjoy reads it, possibly on another thread;
	 * volatile makes each write visible to later reads. It reads false until connectSuccess runs.
	 */
	private static volatile boolean isTapjoyConnected = false;

	public static void onCreate(Activity activity) {
		Chartboost.sharedChartboost().onCreate(activity, CHARTBOOST_APP_ID, CHARTBOOST_APP_SIGNATURE);
		TapjoyConnect.requestTapjoyConnect(activity.getApplicationContext(), TAPJOY_APP_ID, TAPJOY_SECRET_KEY,
				new TapjoyConnectNotifier() {
					@Override
					public void connectSuccess() {
						DebugUtil.LogInfo(TAG, "Tapjoy connected");
						isTapjoyConnected = true;
					}

					@Override
					public void connectFail() {
						DebugUtil.LogWarn(TAG, "Tapjoy connect failed");
						// A failure sets the flag back to false, so a success followed by a later
						// failure reads as not connected.
						isTapjoyConnected = false;
					}
				});
	}

	public static boolean isConnectedToTapjoy() {
		return isTapjoyConnected;
	}

	public static void onStart(Activity activity) {
		Chartboost.sharedChartboost().onStart(activity);
		FlurryAgent.onStartSession(activity, FLURRY_API_KEY);
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
		Chartboost.sharedChartboost().onStop(activity);
		FlurryAgent.onEndSession(activity);
	}

	public static void onNewIntent(Activity activity, Intent intent) {
	}

	/** Lets Chartboost close a showing ad; true when it took the key. */
	public static boolean onBackPressed(Activity activity) {
		return Chartboost.sharedChartboost().onBackPressed();
	}

	/**
	 * Calls Chartboost's onDestroy for this activity, closing what onCreate opened.
	 */
	public static void purge(Activity activity) {
		Chartboost.sharedChartboost().onDestroy(activity);
	}

	public static void trackGooglePurchase(Purchase purchase, SkuDetails skuDetails) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sku", purchase.getSku());
		params.put("order_id", purchase.getOrderId());
		// With null skuDetails the price key is left out, so the event carries only sku and
		// order_id.
		if (skuDetails != null) {
			params.put("price", skuDetails.getPrice());
		}
		DebugUtil.LogInfo(TAG, "trackGooglePurchase " + params);
		FlurryAgent.logEvent("google_purchase", params);
	}

	public static void trackPurchase(String sku, float price, String currency) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sku", sku);
		// The float is sent as text: 0.99f becomes "0.99". A null sku or currency is stored in the
		// map as a null value.
		params.put("price", String.valueOf(price));
		params.put("currency", currency);
		DebugUtil.LogInfo(TAG, "trackPurchase " + params);
		FlurryAgent.logEvent("purchase", params);
	}
}
