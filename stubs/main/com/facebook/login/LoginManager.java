// Stand-in for the Facebook SDK's LoginManager: a login is Facebook's activity started for result; an OK result with
// an access_token extra becomes the current AccessToken, with the permissions asked plus those held before.
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
	private static LoginManager instance;

	private LoginBehavior loginBehavior = LoginBehavior.SSO_WITH_FALLBACK;
	private FacebookCallback<LoginResult> callback;
	private final Set<String> askedPermissions = new HashSet<>();

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
		this.loginBehavior = loginBehavior;
		return this;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
		callbackManager.register(CallbackManager.LOGIN, new CallbackManager.Registration<LoginResult>(callback) {
			@Override
			protected LoginResult result(Bundle extras) {
				String token = extras.getString("access_token");
				if (token == null) {
					throw new FacebookException("no access token");
				}
				Set<String> permissions = new HashSet<>(askedPermissions);
				AccessToken held = AccessToken.getCurrentAccessToken();
				if (held != null) {
					permissions.addAll(held.getPermissions());
				}
				AccessToken accessToken = new AccessToken(token, permissions);
				AccessToken.setCurrentAccessToken(accessToken);
				return new LoginResult(accessToken);
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions, false);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions, true);
	}

	/**
	 * Read and publish permissions are not kept apart here, unlike the Facebook SDK, which throws
	 * a FacebookException when a read login asks a publish permission or the other way round.
	 */
	private void logIn(Activity activity, Collection<String> permissions, boolean publish) {
		askedPermissions.clear();
		askedPermissions.addAll(permissions);
		Bundle params = new Bundle();
		params.putString("scope", TextUtils.join(",", permissions));
		params.putBoolean("publish", publish);
		params.putString("login_behavior", loginBehavior.name());
		CallbackManager.start(activity, CallbackManager.LOGIN, "com.facebook.LOGIN", params, callback);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
