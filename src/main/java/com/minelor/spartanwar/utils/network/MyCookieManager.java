package com.minelor.spartanwar.utils.network;

import android.text.TextUtils;

import com.minelor.spartanwar.utils.system.DebugUtil;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies the game's server sets and sends them back on later requests to that host.
 */
public class MyCookieManager {
	private static final String TAG = "MyCookieManager";
	
	private final CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	
	/**
	 * Adds the stored cookies for the connection's URL. Must run before the connection connects.
	 */
	public void setCookies(HttpURLConnection connection) {
		try {
			Map<String, List<String>> cookies = manager.get(connection.getURL().toURI(),
					connection.getRequestProperties());
			for (Map.Entry<String, List<String>> entry : cookies.entrySet()) {
				if (!entry.getValue().isEmpty()) {
					connection.setRequestProperty(entry.getKey(), TextUtils.join("; ", entry.getValue()));
				}
			}
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}
	
	public void storeCookies(HttpURLConnection connection) {
		try {
			manager.put(connection.getURL().toURI(), connection.getHeaderFields());
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}
}
