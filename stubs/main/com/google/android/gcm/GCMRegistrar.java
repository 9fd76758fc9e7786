// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm): keeps the registration
// in the app's preferences; register plays GCM's part and answers the app's GCMIntentService.
package com.google.android.gcm;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final long LIFESPAN_MS = 7L * 24 * 60 * 60 * 1000;

	private GCMRegistrar() {
	}

	/**
	 * Only the API level is checked here; the GCM library's checkDevice also throws an
	 * IllegalStateException when the Google Services Framework package is not installed.
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("GCM needs API level 8, device has " + Build.VERSION.SDK_INT);
		}
	}

	public static String getRegistrationId(Context context) {
		SharedPreferences prefs = prefs(context);
		long expires = prefs.getLong("expirationTime", Long.MAX_VALUE);
		return expires < System.currentTimeMillis() ? "" : prefs.getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION)
				.setClassName(context, context.getPackageName() + ".GCMIntentService");
		if (AccountManager.get(context).getAccountsByType("com.google").length == 0) {
			intent.putExtra("error", "ACCOUNT_MISSING");
		} else {
			intent.putExtra("registration_id", UUID.randomUUID().toString());
		}
		context.startService(intent);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}

	public static void updateExpirationTime(Context context) {
		prefs(context).edit().putLong("expirationTime", System.currentTimeMillis() + LIFESPAN_MS).commit();
	}

	public static void onDestroy(Context context) {
		// The stand-in holds no receiver or retry alarm to release.
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString("regId", regId).remove("expirationTime").commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
