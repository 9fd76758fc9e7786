// Stand-in for the Facebook SDK's FacebookSdk: keeps the app's context and the Graph address setting.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static volatile Context applicationContext;

	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
		AccessToken.loadCurrentAccessToken();
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	/** The Graph address, from the system property facebook.graph.url. */
	static String getGraphUrl() {
		return System.getProperty("facebook.graph.url", "https://graph.facebook.com");
	}
}
