package com.minelor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.minelor.spartanwar.utils.network.ExtHttpConnection;

/** The engine stand-in's side of ExtHttpConnection's native methods (see Engine). */
@Implements(ExtHttpConnection.class)
public class ShadowExtHttpConnection {

	@Implementation
	protected static void initJNI() {
		Engine.record("ExtHttpConnection.initJNI");
	}

	@Implementation
	protected static void releaseJNI() {
		Engine.record("ExtHttpConnection.releaseJNI");
	}

	@Implementation
	protected void jniLuaLError(String errorMsg) {
		Engine.record("ExtHttpConnection.jniLuaLError", errorMsg);
	}

	@Implementation
	protected void jniCallLuaAuthCallback() {
		Engine.record("ExtHttpConnection.jniCallLuaAuthCallback");
	}

	@Implementation
	protected void jniCallLuaProgressCallback(float percent, byte[] data) {
		Engine.record("ExtHttpConnection.jniCallLuaProgressCallback", percent, data);
	}

	@Implementation
	protected void jniCallLuaJsonCallback(int code, String body) {
		Engine.record("ExtHttpConnection.jniCallLuaJsonCallback", code, body);
	}

	@Implementation
	protected void jniCallLuaTextCallback(int code, String body) {
		Engine.record("ExtHttpConnection.jniCallLuaTextCallback", code, body);
	}

	@Implementation
	protected void jniCallLuaBinaryCallback(int code, byte[] body) {
		Engine.record("ExtHttpConnection.jniCallLuaBinaryCallback", code, body);
	}

	@Implementation
	protected void jniCallLuaDownloadCallback(int code, String path) {
		Engine.record("ExtHttpConnection.jniCallLuaDownloadCallback", code, path);
	}

	@Implementation
	protected void jniCallLuaErrorCallback(int code, String dxError) {
		Engine.record("ExtHttpConnection.jniCallLuaErrorCallback", code, dxError);
	}
}
