package com.minelor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.minelor.spartanwar.utils.network.NetUtils;

/** The engine stand-in's side of NetUtils's native methods (see Engine). */
@Implements(NetUtils.class)
public class ShadowNetUtils {

	@Implementation
	protected static String fuck() {
		Engine.record("NetUtils.fuck");
		return Engine.AES_KEY;
	}

	@Implementation
	protected static void initJNI() {
		Engine.record("NetUtils.initJNI");
	}

	@Implementation
	protected static void releaseJNI() {
		Engine.record("NetUtils.releaseJNI");
	}
}
