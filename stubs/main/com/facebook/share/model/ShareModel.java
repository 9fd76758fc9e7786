// Stand-in for the Facebook SDK's share content base: the content as the parameters sent to Facebook's dialog.
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareModel {
	private final Bundle params;

	ShareModel(Bundle params) {
		this.params = new Bundle(params);
	}

	public Bundle getParams() {
		return new Bundle(params);
	}
}
