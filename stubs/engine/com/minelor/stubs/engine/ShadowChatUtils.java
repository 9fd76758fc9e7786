package com.minelor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.minelor.spartanwar.utils.chat.ChatUtils;

/** The engine stand-in's side of ChatUtils's native methods (see Engine). */
@Implements(ChatUtils.class)
public class ShadowChatUtils {

	@Implementation
	protected static void initJNI() {
		Engine.record("ChatUtils.initJNI");
	}

	@Implementation
	protected static void releaseJNI() {
		Engine.record("ChatUtils.releaseJNI");
	}
}
