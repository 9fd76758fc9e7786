package com.minelor.spartanwar.utils.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.inmobi.commons.analytics.androidsdk.IMAdTrackerReceiver;
import com.kochava.android.tracker.ReferralCapture;
import com.mobileapptracker.Tracker;

/**
 * Forwards the install referrer broadcast to each tracking library's receiver in turn.
 */
public class MyInstallReceiver extends BroadcastReceiver {

	///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////

	private static final String TAG = "MyInstallReceiver";
	private static final boolean DEBUG = true;

	///////////////////////////////////////////////////////////////////////////
    // Public APIs
    ///////////////////////////////////////////////////////////////////////////

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DEBUG) {
			DebugUtil.LogInfo(TAG, String.format("Recive GP install broadcast, intent: %s", intent.toString()));
		}

		// Each forward has its own try, so an exception in one tracker is logged and the remaining
		// ones still receive the intent.
		try {
            // Using MobileAppTracker to register install referrer
			new Tracker().onReceive(context, intent);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}

		// register install referrer
		try {
			// Using InMobi to register install referrer
			new IMAdTrackerReceiver().onReceive(context, intent);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}

		// register install referrer
		try {
			// Using Kochava to register install referrer
			new ReferralCapture().onReceive(context, intent);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}

		try {
			// Using Appsflyer to register install referrer
			new AppsFlyerLib().onReceive(context, intent);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}
}
