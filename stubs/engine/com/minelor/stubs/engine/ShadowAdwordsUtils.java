package com.minelor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.minelor.spartanwar.thirdparty.adwords.AdwordsUtils;

/** The engine stand-in's side of AdwordsUtils's native methods (see Engine). */
@Implements(AdwordsUtils.class)
public class ShadowAdwordsUtils {

	@Implementation
	protected static void initJNI() {
		Engine.record("AdwordsUtils.initJNI");
	}

	@Implementation
	protected static void releaseJNI() {
		Engine.record("AdwordsUtils.releaseJNI");
	}
}
