package com.minelor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.minelor.spartanwar.utils.common.CommonUtils;

/** The engine stand-in's side of CommonUtils's native methods (see Engine). */
@Implements(CommonUtils.class)
public class ShadowCommonUtils {

	@Implementation
	protected static void restartGame() {
		Engine.record("CommonUtils.restartGame");
	}

	@Implementation
	protected static void callLuaHandleWebViewURL(String url) {
		Engine.record("CommonUtils.callLuaHandleWebViewURL", url);
	}

	@Implementation
	protected static boolean callLuaOnBackPressed() {
		Engine.record("CommonUtils.callLuaOnBackPressed");
		return false;
	}

	@Implementation
	protected static void callLuaOnPause() {
		Engine.record("CommonUtils.callLuaOnPause");
	}

	@Implementation
	protected static void callLuaOnResume() {
		Engine.record("CommonUtils.callLuaOnResume");
	}

	@Implementation
	protected static void initJNI() {
		Engine.record("CommonUtils.initJNI");
	}

	@Implementation
	protected static void releaseJNI() {
		Engine.record("CommonUtils.releaseJNI");
	}

	@Implementation
	protected static void callLuaOnAlertViewCanceled(int alertTag) {
		Engine.record("CommonUtils.callLuaOnAlertViewCanceled", alertTag);
	}

	@Implementation
	protected static void callTapjoyEarnedCallback() {
		Engine.record("CommonUtils.callTapjoyEarnedCallback");
	}
}
