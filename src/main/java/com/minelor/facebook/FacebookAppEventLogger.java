package com.minelor.facebook;

import com.facebook.appevents.AppEventsLogger;
import com.minelor.googleplay.GameAppInfo;

/**
 * Passes the app's activation and deactivation to the Facebook SDK's app-events logger.
 */
public class FacebookAppEventLogger {
	public static void activateApp() {
		AppEventsLogger.activateApp(GameAppInfo.getAppContext());
	}

	public static void deactivateApp() {
		AppEventsLogger.deactivateApp(GameAppInfo.getAppContext());
	}
}
