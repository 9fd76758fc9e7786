// Stand-in for the Facebook SDK's FacebookRequestError: a Graph answer other than HTTP 200, or no connection (status -1).
package com.facebook;

public final class FacebookRequestError {
	private final int statusCode;
	private final String message;

	FacebookRequestError(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	@Override
	public String toString() {
		return "{HttpStatus: " + statusCode + ", message: " + message + "}";
	}
}
