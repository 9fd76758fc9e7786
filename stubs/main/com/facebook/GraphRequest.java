// Stand-in for the Facebook SDK's GraphRequest: a GET to the Graph address (FacebookSdk.getGraphUrl) answered on the main thread.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	public interface GraphJSONArrayCallback {
		void onCompleted(JSONArray objects, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(accessToken, graphPath, callback);
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "me", new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				callback.onCompleted(parse(response), response);
			}
		});
	}

	public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
		return new GraphRequest(accessToken, "me/friends", new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				JSONObject object = parse(response);
				callback.onCompleted(object == null ? null : object.optJSONArray("data"), response);
			}
		});
	}

	private static JSONObject parse(GraphResponse response) {
		try {
			return response.getError() == null ? new JSONObject(response.getRawResponse()) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/**
	 * Nothing is returned here, unlike the Facebook SDK, whose executeAsync returns the
	 * GraphRequestAsyncTask it starts; this stub starts one plain thread per request.
	 */
	public void executeAsync() {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final GraphResponse response = execute();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onCompleted(response);
						}
					}
				});
			}
		}, "GraphRequest").start();
	}

	/**
	 * Every request is one GET with each parameter in the query string; the Facebook SDK's
	 * GraphRequest can also send POST or DELETE and batch requests.
	 */
	private GraphResponse execute() {
		Uri.Builder url = Uri.parse(FacebookSdk.getGraphUrl()).buildUpon().appendEncodedPath(graphPath.replaceFirst("^/", ""));
		for (String key : parameters.keySet()) {
			url.appendQueryParameter(key, String.valueOf(parameters.get(key)));
		}
		if (accessToken != null) {
			url.appendQueryParameter("access_token", accessToken.getToken());
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url.build().toString()).openConnection();
			int status = connection.getResponseCode();
			String body = read(status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream());
			return new GraphResponse(body, status == HttpURLConnection.HTTP_OK ? null : new FacebookRequestError(status, body));
		} catch (IOException e) {
			return new GraphResponse(null, new FacebookRequestError(-1, e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
