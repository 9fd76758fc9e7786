package com.minelor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.minelor.spartanwar.thirdparty.vungle.VungleUtils;

/** The engine stand-in's side of VungleUtils's native methods (see Engine). */
@Implements(VungleUtils.class)
public class ShadowVungleUtils {

	@Implementation
	protected static void initJNI() {
		Engine.record("VungleUtils.initJNI");
	}

	@Implementation
	protected static void releaseJNI() {
		Engine.record("VungleUtils.releaseJNI");
	}

	@Implementation
	protected static void onVungleVideoView() {
		Engine.record("VungleUtils.onVungleVideoView");
	}

	@Implementation
	protected static void onPlayAdEnd() {
		Engine.record("VungleUtils.onPlayAdEnd");
	}

	@Implementation
	protected static void onPlayableChanged(boolean isAdPlayable) {
		Engine.record("VungleUtils.onPlayableChanged", isAdPlayable);
	}
}
