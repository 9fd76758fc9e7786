/*
 * Gives static access to the SecurityUtils helpers for AES, URL encoding, MD5 and Base64, plus
 * native setup and teardown. init calls the native initializer at once. purge queues the native
 * release on the GL view's event thread, so it runs after events already queued there.
 */
package com.minelor.spartanwar.utils.network;

import com.minelor.spartanwar.GameActivity;

public class NetUtils {
	
	private static final String TAG = "NetUtils";
	
	public static native String fuck();
	
	public static void init() {
		initJNI();
	}
	
	private static native void initJNI();
	private static native void releaseJNI();
	
	/**
	 * ExtHttpConnection uses this to decode NORMAL-mode JSON replies.
	 */
	public static String aesDefaultDecrypt(final byte[] encryptData) {
		return SecurityUtils.aesDefaultDecrypt(encryptData);
	}
	
	public static byte[] aesDecrypt(final byte[] data, final byte[] keyData, final byte[] ivData) {
		return SecurityUtils.aesDecrypt(data, keyData, ivData);
	}

	public static String aesDecryptFromBase64(final byte[] base64Data, final String keyString) {
		// The key string becomes bytes with getBytes(), which uses the platform's default charset.
		return SecurityUtils.aesDecryptFromBase64(base64Data, keyString.getBytes());
	}
	
	public static String aesDefaultEncrypt(final String strSrc, final String keyString) {
		return SecurityUtils.aesDefaultEncrypt(strSrc, keyString);
	}

	public static byte[] aesEncrypt(final byte[] data, final byte[] keyData, final byte[] ivData) {
		return SecurityUtils.aesEncrypt(data, keyData, ivData);
	}
	
	public static String urlEncode(final String src) {
		return SecurityUtils.urlEncode(src);
	}
	
	public static String urlDecode(final String src) {
		return SecurityUtils.urlDecode(src);
	}
	
	public static String md5Encode(final String src) {
		return SecurityUtils.md5Encode(src);
	}
	
	public static String encodeBase64(final String src) {
		return SecurityUtils.encodeBase64(src);
	}
	
	public static void purge() {
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				releaseJNI();
			}
		});		
	}
}
