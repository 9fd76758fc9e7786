package com.minelor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.minelor.spartanwar.utils.audio.AudioEngine;

/** The engine stand-in's side of AudioEngine's native methods (see Engine). */
@Implements(AudioEngine.class)
public class ShadowAudioEngine {

	@Implementation
	protected static void initJNI() {
		Engine.record("AudioEngine.initJNI");
	}

	@Implementation
	protected static void releaseJNI() {
		Engine.record("AudioEngine.releaseJNI");
	}
}
