package com.minelor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.minelor.spartanwar.utils.notification.NotificationUtils;

/** The engine stand-in's side of NotificationUtils's native methods (see Engine). */
@Implements(NotificationUtils.class)
public class ShadowNotificationUtils {

	@Implementation
	protected static void initJNI() {
		Engine.record("NotificationUtils.initJNI");
	}

	@Implementation
	protected static void releaseJNI() {
		Engine.record("NotificationUtils.releaseJNI");
	}
}
