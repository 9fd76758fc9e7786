package com.minelor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.minelor.spartanwar.utils.video.VideoEngine;

/** The engine stand-in's side of VideoEngine's native methods (see Engine). */
@Implements(VideoEngine.class)
public class ShadowVideoEngine {

	@Implementation
	protected static void initJNI() {
		Engine.record("VideoEngine.initJNI");
	}

	@Implementation
	protected static void releaseJNI() {
		Engine.record("VideoEngine.releaseJNI");
	}
}
