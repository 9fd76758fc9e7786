// Stand-in for the Facebook SDK's GameRequestDialog: an OK result's request extra is the request id.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
	public static final class Result {
		private final String requestId;

		Result(String requestId) {
			this.requestId = requestId;
		}

		public String getRequestId() {
			return requestId;
		}
	}

	public GameRequestDialog(Activity activity) {
		super(activity, CallbackManager.GAME_REQUEST, "com.facebook.GAME_REQUEST");
	}

	@Override
	Result result(Bundle extras) {
		return new Result(extras.getString("request"));
	}
}
