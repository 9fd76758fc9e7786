package com.minelor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.minelor.facebook.FacebookInterface;

/** The engine stand-in's side of FacebookInterface's native methods (see Engine). */
@Implements(FacebookInterface.class)
public class ShadowFacebookInterface {

	@Implementation
	protected static void handleFacebookResult(String requestString, int resultCode, Object data) {
		Engine.record("FacebookInterface.handleFacebookResult", requestString, resultCode, data);
	}
}
