// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): nothing is sent; sessions, events and
// errors are kept and logged.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	public static final List<String> eventIds = new CopyOnWriteArrayList<String>();
	public static final List<Map<String, String>> eventParams = new CopyOnWriteArrayList<Map<String, String>>();
	/** "errorId: message (errorClass)" */
	public static final List<String> errors = new CopyOnWriteArrayList<String>();
	private static volatile boolean sessionActive;

	public static void onStartSession(Context context, String apiKey) {
		sessionActive = true;
		Log.i(TAG, "session start, key: " + apiKey);
	}

	public static void onEndSession(Context context) {
		sessionActive = false;
		Log.i(TAG, "session end");
	}

	public static boolean isSessionActive() {
		return sessionActive;
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		eventParams.add(new HashMap<String, String>(parameters));
		eventIds.add(eventId);
		Log.i(TAG, "event " + eventId + " " + parameters);
	}

	public static void onError(String errorId, String message, String errorClass) {
		errors.add(errorId + ": " + message + " (" + errorClass + ")");
		Log.i(TAG, "error " + errorId + ": " + message + " (" + errorClass + ")");
	}
}
