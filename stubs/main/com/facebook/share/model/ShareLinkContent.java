// Stand-in for the Facebook SDK's ShareLinkContent.
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

public final class ShareLinkContent extends ShareModel {
	private ShareLinkContent(Bundle params) {
		super(params);
	}

	public static class Builder {
		private final Bundle params = new Bundle();

		public Builder setContentTitle(String title) {
			params.putString("title", title);
			return this;
		}

		public Builder setContentDescription(String description) {
			params.putString("description", description);
			return this;
		}

		/**
		 * A null Uri throws a NullPointerException here, where the Facebook SDK's builder stores
		 * it.
		 */
		public Builder setContentUrl(Uri url) {
			params.putString("link", url.toString());
			return this;
		}

		public Builder setContentCaption(String caption) {
			params.putString("caption", caption);
			return this;
		}

		public Builder setImageUrl(Uri url) {
			params.putString("picture", url.toString());
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(params);
		}
	}
}
