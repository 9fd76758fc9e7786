// Stand-in for the Facebook SDK's AppInviteContent.
package com.facebook.share.model;

import android.os.Bundle;

public final class AppInviteContent extends ShareModel {
	private AppInviteContent(Bundle params) {
		super(params);
	}

	public static class Builder {
		private final Bundle params = new Bundle();

		public Builder setApplinkUrl(String url) {
			params.putString("app_link_url", url);
			return this;
		}

		public Builder setPreviewImageUrl(String url) {
			params.putString("preview_image_url", url);
			return this;
		}

		public AppInviteContent build() {
			return new AppInviteContent(params);
		}
	}
}
