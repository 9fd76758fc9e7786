package com.minelor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.minelor.spartanwar.utils.store.StoreUtils;

/** The engine stand-in's side of StoreUtils's native methods (see Engine). */
@Implements(StoreUtils.class)
public class ShadowStoreUtils {

	@Implementation
	protected static void initJNI() {
		Engine.record("StoreUtils.initJNI");
	}

	@Implementation
	protected static void productDataReceived(String[] itemId, String[] itemPrice) {
		Engine.record("StoreUtils.productDataReceived", itemId, itemPrice);
	}

	@Implementation
	protected static void specialProductDataReceived(String[] itemId, String[] itemPrice) {
		Engine.record("StoreUtils.specialProductDataReceived", itemId, itemPrice);
	}

	@Implementation
	protected static void verifyGPV3Purchase(String orderId, String originalJson, String encodedSignature) {
		Engine.record("StoreUtils.verifyGPV3Purchase", orderId, originalJson, encodedSignature);
	}

	@Implementation
	protected static void releaseJNI() {
		Engine.record("StoreUtils.releaseJNI");
	}

	@Implementation
	protected static void stopLoading() {
		Engine.record("StoreUtils.stopLoading");
	}
}
