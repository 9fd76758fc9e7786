// Stand-in for the Facebook SDK's CallbackManager: hands an activity result to the callback registered for its request code.
package com.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

public class CallbackManager {
	public static final int LOGIN = 0xface;
	public static final int SHARE = LOGIN + 1;
	public static final int APP_INVITE = LOGIN + 2;
	public static final int GAME_REQUEST = LOGIN + 3;

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	/** A callback with the way an OK result's extras become its success value (or a FacebookException). */
	public abstract static class Registration<RESULT> {
		private final FacebookCallback<RESULT> callback;

		protected Registration(FacebookCallback<RESULT> callback) {
			this.callback = callback;
		}

		protected abstract RESULT result(Bundle extras);

		private void deliver(int resultCode, Intent data) {
			Bundle extras = data == null || data.getExtras() == null ? new Bundle() : data.getExtras();
			if (resultCode == Activity.RESULT_CANCELED) {
				callback.onCancel();
				return;
			}
			RESULT result;
			try {
				if (resultCode != Activity.RESULT_OK || extras.containsKey("error")) {
					throw new FacebookException(extras.getString("error", "result code " + resultCode));
				}
				result = result(extras);
			} catch (FacebookException e) {
				callback.onError(e);
				return;
			}
			callback.onSuccess(result);
		}
	}

	private final SparseArray<Registration<?>> registrations = new SparseArray<>();

	public void register(int requestCode, Registration<?> registration) {
		registrations.put(requestCode, registration);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Registration<?> registration = registrations.get(requestCode);
		if (registration == null) {
			return false;
		}
		registration.deliver(resultCode, data);
		return true;
	}

	/** Starts Facebook's activity for result; when it can't be started the callback gets an error. */
	public static void start(Activity activity, int requestCode, String action, Bundle params, FacebookCallback<?> callback) {
		Intent intent = new Intent(action).setClassName(activity, "com.facebook.FacebookActivity").putExtras(params);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			if (callback != null) {
				callback.onError(new FacebookException("FacebookActivity could not be started"));
			}
		}
	}
}
