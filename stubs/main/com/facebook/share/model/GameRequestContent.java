// Stand-in for the Facebook SDK's GameRequestContent.
package com.facebook.share.model;

import android.os.Bundle;

public final class GameRequestContent extends ShareModel {
	public enum ActionType {
		SEND,
		ASKFOR,
		TURN
	}

	private GameRequestContent(Bundle params) {
		super(params);
	}

	public static class Builder {
		private final Bundle params = new Bundle();

		public Builder setTo(String to) {
			params.putString("to", to);
			return this;
		}

		public Builder setTitle(String title) {
			params.putString("title", title);
			return this;
		}

		public Builder setMessage(String message) {
			params.putString("message", message);
			return this;
		}

		public Builder setActionType(ActionType actionType) {
			params.putString("action_type", actionType.name());
			return this;
		}

		public Builder setObjectId(String objectId) {
			params.putString("object_id", objectId);
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent(params);
		}
	}
}
