// Stand-in for the Facebook SDK's AccessToken: the current token and its permissions, kept in the app's preferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
	private static final String PREFS = "com.facebook.AccessTokenManager";
	private static volatile AccessToken current;

	private final String token;
	private final Set<String> permissions;

	/**
	 * This stub's token holds only its string and permissions, unlike the Facebook SDK's
	 * AccessToken, which also takes an application id, user id and expiry.
	 */
	public AccessToken(String token, Collection<String> permissions) {
		this.token = token;
		this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
	}

	public String getToken() {
		return token;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
		SharedPreferences.Editor editor = prefs().edit().clear();
		if (accessToken != null) {
			editor.putString("token", accessToken.token).putStringSet("permissions", accessToken.permissions);
		}
		editor.apply();
	}

	static void loadCurrentAccessToken() {
		SharedPreferences prefs = prefs();
		String token = prefs.getString("token", null);
		current = token == null ? null : new AccessToken(token, prefs.getStringSet("permissions", Collections.<String>emptySet()));
	}

	private static SharedPreferences prefs() {
		return FacebookSdk.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
