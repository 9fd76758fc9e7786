// Stand-in for the Facebook SDK's ShareDialog: an OK result's post_id extra is the post id.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog extends FacebookDialogBase<ShareLinkContent, Sharer.Result> {
	public ShareDialog(Activity activity) {
		super(activity, CallbackManager.SHARE, "com.facebook.SHARE");
	}

	@Override
	Sharer.Result result(Bundle extras) {
		return new Sharer.Result(extras.getString("post_id"));
	}
}
