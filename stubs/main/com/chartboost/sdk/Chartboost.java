// Stand-in for the Chartboost ad SDK (com.chartboost.sdk.Chartboost): no ad is fetched; it keeps and logs what it
// is told, and an interstitial or "more apps" shows until Back closes it.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {
	private static final String TAG = "Chartboost";
	private static Chartboost instance;

	private Activity activity;
	private volatile String showing;

	public static synchronized Chartboost sharedChartboost() {
		if (instance == null) {
			instance = new Chartboost();
		}
		return instance;
	}

	public void onCreate(Activity activity, String appId, String appSignature) {
		Log.i(TAG, "onCreate, appId: " + appId);
		this.activity = activity;
	}

	public void onStart(Activity activity) {
		Log.i(TAG, "session start");
	}

	public void onStop(Activity activity) {
		Log.i(TAG, "session stop");
	}

	public void onDestroy(Activity activity) {
		Log.i(TAG, "onDestroy");
		this.activity = null;
		showing = null;
	}

	public void showInterstitial() {
		show("interstitial Default");
	}

	public void showInterstitial(String location) {
		show("interstitial " + location);
	}

	public void showMoreApps() {
		show("more apps");
	}

	public boolean onBackPressed() {
		if (showing == null) {
			return false;
		}
		Log.i(TAG, "closed by Back: " + showing);
		showing = null;
		return true;
	}

	/** What shows now ("interstitial <location>" or "more apps"), null when nothing does. */
	public String getShowing() {
		return showing;
	}

	private void show(String what) {
		if (activity == null) {
			Log.w(TAG, "not created, can't show " + what);
			return;
		}
		Log.i(TAG, "show " + what);
		showing = what;
	}
}
