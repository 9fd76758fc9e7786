/*
 * Handles GCM callbacks. Registration ids are stored in DeviceInfo and passed to GCMUtils, and
 * unregistration is passed to GCMUtils as well. Messages for the "spartanwar_tango" project are
 * Base64-decoded and then shown as an in-game dialog, opened in GCMMessageActivity, or posted as a
 * system notification, depending on whether the game activity exists and is in the foreground. A
 * message whose "delete" flag is set clears the notification count instead. Errors open dialogs on
 * the running game activity unless isAlertMute is set.
 */
package com.minelor.spartanwar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.minelor.spartanwar.google.gcm.GCMMessageActivity;
import com.minelor.spartanwar.google.gcm.GCMUtils;
import com.minelor.spartanwar.utils.network.NetUtils;
import com.minelor.spartanwar.utils.notification.NotificationUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	private static final boolean DEBUG = true;
	/**
	 * When true, onError shows no dialogs; onMessage does not read it.
	 */
	public static boolean isAlertMute = false;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		if (DEBUG)
			DebugUtil.LogInfo(TAG, "Device registered: regId = " + regId);
		// The id is stored locally before it is handed to GCMUtils.register.
		DeviceInfo.setGCMRegId(regId);
		GCMRegistrar.updateExpirationTime(context);
		GCMUtils.register(context, regId);
	}
	@Override
	protected void onUnregistered(Context context, String regId) {
		if (DEBUG)
			DebugUtil.LogInfo(TAG, "onUnregistered: Device unregistered");
		GCMUtils.unregister(context, regId);
	}
	
	private void notifyGameServer() {
		DebugUtil.LogDebug("GCMIntentService", "notify game server on received msg");
	}

	@Override
	protected void onMessage(Context context, final Intent intent) {
		DebugUtil.LogDebug("GCMIntentService", "onMessage");

		final String msg = intent.getStringExtra("message");
		String project = intent.getStringExtra("project");
		// A message that lacks either the message or the project extra is dropped without a log
		// entry.
		if ((TextUtils.isEmpty(msg)) || (TextUtils.isEmpty(project))) {
			return;
		}

		// Current only recv gcm from spartanwar_tango
		if (project.equals("spartanwar_tango")) {
			notifyGameServer();

			// parseBoolean is true only for "true" in any letter case, so a missing extra means
			// false.
			Boolean isDelete = Boolean.parseBoolean(intent.getStringExtra("delete"));
			DebugUtil.LogErr("GCMIntentService", "delete = " + isDelete);
			if (isDelete) {
				NotificationUtils.clearNotificationNumber();
			}

			else {

				final String url = intent.getStringExtra("url");
				final String needAlert = intent.getStringExtra("need_alert");
				// decodeData returns an empty string on failure, so a message that cannot be
				// decoded is still shown, with empty text.
				final String decodeMsg = decodeData(msg);
				final String decodeUrl = url == null ? null : decodeData(url);

				DebugUtil.LogInfo("GCMIntentService", String.format(
						"GCM Receive original_msg:%s, decode_msg: %s, original_url: %s, decode_url: %s," +
						" project: %s, needAlert: %s, isGameRunning: %s", msg,
						decodeMsg, url, decodeUrl, project, needAlert, GameActivity.gameActivity != null));

				// The game is running and in the foreground, so show a dialog on its UI thread. If
				// the game is not running and need_alert is "true", a standalone activity opens;
				// every other case, including a game in the background, posts a notification.
				if (GameActivity.gameActivity != null
						&& !GameActivity.gameActivity.isEnterBackground) {
					GameActivity.gameActivity.runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog dialog = NotificationUtils
									.createAlertDialog(GameActivity.gameActivity, 
											decodeMsg, decodeUrl);
							dialog.show();
						}
					});
				} else if ((GameActivity.gameActivity == null) && needAlert != null
						&& Boolean.parseBoolean(needAlert)) {
					Intent i = new Intent(this, GCMMessageActivity.class);
					// NEW_TASK is required because the activity is started from a Service context
					// rather than from an Activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("message", decodeMsg);
					if (decodeUrl != null)
						i.putExtra("url", decodeUrl);

					startActivity(i);
				} else {
					NotificationUtils.generateNotification(this,
							decodeMsg, decodeUrl);
				}

			}

		}
	}

	/**
	 * URL-decodes, Base64-decodes, then reads the bytes as UTF-8; for example "aGk%3D" becomes
	 * "aGk=" and then "hi". Any failure is logged and returns "".
	 */
	private String decodeData(String data) {
		String outData = "";
		try {
			// URL-decoding turns '+' into ' ', so restore it before Base64 decoding
			data = NetUtils.urlDecode(data).replace(" ", "+");
			byte[] base64decode = Base64.decode(data, Base64.DEFAULT);
			outData = new String(base64decode, "UTF-8");
		} catch (Exception ex) {
			DebugUtil.LogException(TAG, ex);
		}
		return outData;
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		if (DEBUG)
			DebugUtil.LogInfo(TAG,
					"Received deleted messages notification, deleted count: "
							+ total);
	}

	@Override
	public void onError(Context context, String errorId) {
		if (DEBUG)
			DebugUtil.LogErr(TAG, "Received error: " + errorId);

		// The dialogs need the game's activity: with the game closed there is none to show them.
		if (isAlertMute || GameActivity.gameActivity == null) return;
		
		// Only ACCOUNT_MISSING and AUTHENTICATION_FAILED open a dialog. The first is posted
		// through gameHandler and the second through runOnUiThread; every other error id shows
		// nothing.
		if ("ACCOUNT_MISSING".equals(errorId)) {
			GameActivity.gameHandler.post(new Runnable() {

				public void run() {
					GameActivity.gameActivity.showDialog(GameActivity.DIALOG_GCM_ERROR_ACCOUNT_MISSING);
				}

			});
		} else if ("AUTHENTICATION_FAILED".equals(errorId)) {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {

				public void run() {
					GameActivity.gameActivity
							.showDialog(GameActivity.DIALOG_GCM_ERROR_AUTHENTICATION_FAILED);
				}

			});
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		if (DEBUG)
			DebugUtil.LogInfo(TAG, "Received recoverable error: " + errorId);
		// The base class decides whether the error should be retried.
		return super.onRecoverableError(context, errorId);
	}

}
