// Stand-in for the Facebook SDK's AppInviteDialog: an OK result's extras are the invite's data.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog extends FacebookDialogBase<AppInviteContent, AppInviteDialog.Result> {
	public static final class Result {
		private final Bundle data;

		Result(Bundle data) {
			this.data = data;
		}

		public Bundle getData() {
			return data;
		}
	}

	public AppInviteDialog(Activity activity) {
		super(activity, CallbackManager.APP_INVITE, "com.facebook.APP_INVITE");
	}

	/** Facebook's web dialog is always there. */
	public static boolean canShow() {
		return true;
	}

	@Override
	Result result(Bundle extras) {
		return new Result(extras);
	}
}
