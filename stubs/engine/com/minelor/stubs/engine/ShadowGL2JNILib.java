package com.minelor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.minelor.spartanwar.utils.gl.GL2JNILib;

/** The engine stand-in's side of GL2JNILib's native methods (see Engine). */
@Implements(GL2JNILib.class)
public class ShadowGL2JNILib {

	@Implementation
	protected static void init(int width, int height) {
		Engine.record("GL2JNILib.init", width, height);
	}

	@Implementation
	protected static void step() {
		Engine.record("GL2JNILib.step");
	}

	@Implementation
	protected static void accelerometerEvent(float x, float y, float z) {
		Engine.record("GL2JNILib.accelerometerEvent", x, y, z);
	}
}
