package com.minelor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.minelor.googleplay.GooglePlayInterface;

/** The engine stand-in's side of GooglePlayInterface's native methods (see Engine). */
@Implements(GooglePlayInterface.class)
public class ShadowGooglePlayInterface {

	@Implementation
	protected static void handleGooglePlayResult(String eventId, int errorCode, Object userInfo) {
		Engine.record("GooglePlayInterface.handleGooglePlayResult", eventId, errorCode, userInfo);
	}
}
