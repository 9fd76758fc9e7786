// Stand-in for the Facebook SDK's dialog base: a dialog is Facebook's activity started for result with the content's parameters.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareModel;

abstract class FacebookDialogBase<CONTENT extends ShareModel, RESULT> {
	private final Activity activity;
	private final int requestCode;
	private final String action;
	private FacebookCallback<RESULT> callback;

	FacebookDialogBase(Activity activity, int requestCode, String action) {
		this.activity = activity;
		this.requestCode = requestCode;
		this.action = action;
	}

	abstract RESULT result(Bundle extras);

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
		this.callback = callback;
		callbackManager.register(requestCode, new CallbackManager.Registration<RESULT>(callback) {
			@Override
			protected RESULT result(Bundle extras) {
				return FacebookDialogBase.this.result(extras);
			}
		});
	}

	/** Facebook's web dialog can show any content. */
	public boolean canShow(CONTENT content) {
		return true;
	}

	public void show(CONTENT content) {
		CallbackManager.start(activity, requestCode, action, content.getParams(), callback);
	}
}
