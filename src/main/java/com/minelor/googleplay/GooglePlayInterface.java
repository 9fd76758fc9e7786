/*
 * Handles Google Play sign-in, token retrieval and Games achievement and leaderboard calls through
 * one static GoogleApiClient, and reports each login outcome to native code through
 * handleGooglePlayResult as an event name, a numeric error code and an optional Bundle. login
 * checks Play Services first. If the client is already connected it fetches account data at once;
 * otherwise it builds and connects the client on the UI thread. A successful connection starts
 * getAccessTokenAndID on a background task, while a failure that has a resolution launches a
 * sign-in activity whose result has to be forwarded to handleActivityResult. Every UI call takes
 * its Activity from GameAppInfo, so that Activity must be set before any method here is used.
 */
package com.minelor.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

import java.util.Arrays;
import java.util.List;

public class GooglePlayInterface {
	private static final String TAG = "GPInterface";
	
	/**
	 * Event id that the native side receives for every login outcome, success or failure.
	 */
	private static final String GP_LOGIN = "GOOGLEPLUS_LOGIN";
	private static final String GP_LOGOUT = "GOOGLEPLUS_LOGOUT";
	
	private static GoogleApiClient google_api_client = null;
	
	/**
	 * These numbers are passed to native code as errorCode, so the native handler must read them
	 * with the same meanings.
	 */
	private static final int GP_ERROR_NO_ERROR = 0;
	private static final int GP_ERROR_USER_CANCELLED = 1;
	private static final int GP_ERROR_NEED_LOGIN = 2;
	private static final int GP_ERROR_PARAMS_ERROR = 3;
	private static final int GP_ERROR_SERVICE_NOT_AVAILABLE = 4;
	private static final int GP_ERROR_OTHER_ERROR = 5;
	
	/**
	 * The activity's onActivityResult must forward its results to handleActivityResult, which acts
	 * only on REQUEST_AUTHORIZATION and RC_SIGN_IN.
	 */
	public static final int REQUEST_AUTHORIZATION = 1;
	public static final int RESULT_OK = Activity.RESULT_OK;
	public static final int RC_SIGN_IN = 9002;
	
	public static final int GPS_ERRORDIALOG_REQUEST = 2;
	private static final String DIALOG_ERROR = "dialog_error";
	/**
	 * True while a sign-in resolution activity is open. onConnectionFailed sets it; the RC_SIGN_IN
	 * branch of handleActivityResult and onDialogDismissed clear it.
	 */
	private static boolean mResolvingError = false;
	
	public static void login(){
		Log.d(TAG, "GooglePlayInterface::login+");
		
		// When Play Services is unavailable, login reports GP_ERROR_SERVICE_NOT_AVAILABLE (4) at
		// once and never builds a client.
		if (!checkGooglePlayServiceAvailable()) {
			Log.d(TAG, "google play service is not available on this device!");
			
			handleGooglePlayResult(GP_LOGIN, GP_ERROR_SERVICE_NOT_AVAILABLE, null);
			
		} else {
			Log.d(TAG, "after checkGooglePlayServiceAvailable!");
			// A client that is already connected skips the connect step and goes straight to
			// fetching the account, token and profile.
			if (checkLogin()) {
				Log.d(TAG, "already login");
				
				getAccessTokenAndID();
			} else {
				Log.d(TAG, "runOnUiThread loginInner!");
				
				GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loginInner();
					}
				});
			}
		}
	}
	
	/**
	 * Does nothing until createGAC has built the client.
	 */
	public static void connectGAC(){
		if(google_api_client != null){
			google_api_client.connect();
		}
	}
	
	/**
	 * Builds the client only once, and only when Play Services is available; otherwise
	 * google_api_client stays null. The Plus and Games APIs are requested together with their
	 * scopes.
	 */
	public static void createGAC(){
		if (google_api_client == null) {
			if (checkGooglePlayServiceAvailable()) {
				google_api_client = new GoogleApiClient.Builder(GameAppInfo.getMainActivity())
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					
					@Override
					public void onConnectionSuspended(int reason) {
						Log.d(TAG, "phy onConnectionSuspended: " + reason);
					}
					
					@Override
					public void onConnected(Bundle connectionHint) {
						Log.d(TAG, "phy onConnected:");
						
						// Every successful connect, including the reconnect after a sign-in
						// resolution and the reconnect in switchUser, runs a fresh token fetch and
						// a new login report.
						getAccessTokenAndID();
					}
				}).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					
					@Override
					public void onConnectionFailed(ConnectionResult result) {
						Log.d(TAG, "connect failed:" + result.getErrorCode());
						
						// Further failures are ignored while a resolution is open, so only one
						// sign-in activity is launched at a time.
						if (!mResolvingError) {
							if (result.hasResolution()) {
								try {
									mResolvingError = true;
									// The sign-in activity's result comes back through
									// handleActivityResult under RC_SIGN_IN.
									result.startResolutionForResult(GameAppInfo.getMainActivity(), RC_SIGN_IN);
								} catch (IntentSender.SendIntentException ex) {
									Log.d(TAG, "send intent failed: " + ex.getMessage());
									
									handleGooglePlayResult(GP_LOGIN, GP_ERROR_OTHER_ERROR, null);
								}
							} else {
								handleGooglePlayResult(GP_LOGIN, GP_ERROR_OTHER_ERROR, null);
							}
						}
					}
				}).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
				.addApi(Games.API).addScope(Games.SCOPE_GAMES)
				.build();
			}
		}
	}

	private static void loginInner() {
		Log.d(TAG, "GooglePlayInterface::loginInner!");
		
		// login checks Play Services availability before it schedules this method, which is what
		// lets createGAC produce a client here.
		createGAC();
		
		google_api_client.connect();
	}
	
	public static void logout(){
		Plus.AccountApi.clearDefaultAccount(google_api_client);
		google_api_client.disconnect();
	}
	
	public static void switchUser(){
		// When connected, the account is cleared and the client reconnects on the UI thread, and
		// onConnected then reports the newly chosen user; when not connected, this falls back to a
		// normal login.
		if(checkLogin()){
			GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Plus.AccountApi.clearDefaultAccount(google_api_client);
					google_api_client.disconnect();
					
					google_api_client.connect();
				}
			});
		}
		else
		{
			login();
		}
	}
	
	/**
	 * A client that exists but is still connecting counts as not logged in.
	 */
	public static boolean checkLogin(){
		return (google_api_client != null) && google_api_client.isConnected();
	}
	
	/**
	 * Runs on an AsyncTask because GoogleAuthUtil.getToken blocks. On success it fills a Bundle
	 * with ACCOUNT, ACCESS_TOKEN, USER_ID and USER_NAME and reports GP_ERROR_NO_ERROR from the
	 * background thread.
	 */
	private static void getAccessTokenAndID() {
		AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					Bundle user_info = new Bundle();
					
					String account = Plus.AccountApi.getAccountName(google_api_client);
					
					user_info.putString("ACCOUNT", account);
					Log.d(TAG, "phy account: " + account);
					
					List<String> SCOPES = Arrays.asList(
						    "https://www.googleapis.com/auth/plus.login",
						    "https://www.googleapis.com/auth/plus.me");
					
					// Produces the "oauth2:" prefix followed by both scope URLs, separated by a
					// single space.
					String scope = String.format("oauth2:%s", TextUtils.join(" ", SCOPES));
					String token = GoogleAuthUtil.getToken(GameAppInfo.getAppContext(), account, scope);
					
					user_info.putString("ACCESS_TOKEN", token);
					Log.d(TAG, "phy token received");
					
					String userID = Plus.PeopleApi.getCurrentPerson(google_api_client).getId();
		        	user_info.putString("USER_ID", userID);
		        	Log.d(TAG, "phy user: " + userID);
		        	
	            	String userName = Plus.PeopleApi.getCurrentPerson(google_api_client).getName().toString();
	            	user_info.putString("USER_NAME", userName);
	            	Log.d(TAG, "phy name: " + userName);
					
					handleGooglePlayResult(GP_LOGIN, GP_ERROR_NO_ERROR, user_info);
				} catch (UserRecoverableAuthException e) {
					// The exception means the user must consent first. The consent screen returns
					// under REQUEST_AUTHORIZATION and reruns this fetch on RESULT_OK, so nothing
					// is reported to native code until then.
					GameAppInfo.getMainActivity().startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
				} catch (Exception ee) {
					// Every other failure, including a null person or name from PeopleApi, is
					// reported as GP_ERROR_OTHER_ERROR (5) with no Bundle.
					Log.d(TAG, "phy Exception:" + ee.getMessage());
					ee.printStackTrace();
					
					handleGooglePlayResult(GP_LOGIN, GP_ERROR_OTHER_ERROR, null);
				}

				return null;
			}
		};
		
		task.execute();
	}
	
	public static boolean checkGooglePlayServiceAvailable() {
		Log.d(TAG, "checkGooglePlayServiceAvailable ");
		Activity activity = GameAppInfo.getMainActivity();
		int statusCode = GooglePlayServicesUtil
			                .isGooglePlayServicesAvailable(activity);
		// Any status other than SUCCESS, including ones the user could fix, counts as unavailable,
		// and no error dialog is shown.
		if (statusCode == ConnectionResult.SUCCESS) {
			Log.e(TAG, "phy ConnectionResult.SUCCESS: ");
		    return true;
		} else {
			Log.e(TAG, "checkGooglePlayServiceAvailable failed! ");
		    return false;
		}
	}
	
	/**
	 * RC_SIGN_IN and REQUEST_AUTHORIZATION are acted on. RESULT_OK reconnects after a resolved
	 * sign-in, or fetches the token again after consent; any other result code is reported as a
	 * user cancel.
	 */
	public static void handleActivityResult(int requestCode, int resultCode, 
			Intent data) {
		switch (requestCode) {
		case RC_SIGN_IN:
			// Cleared whatever the result, so a later connection failure can start a new
			// resolution.
			mResolvingError = false;
			Log.d(TAG, "result code :" + resultCode);
			if (resultCode == RESULT_OK) {
				// Reconnects only when the client is idle, which avoids starting a second connect
				// while one is already running.
				if (!google_api_client.isConnected()
						&& !google_api_client.isConnecting()) {
					google_api_client.reconnect();
				}
			} else {
				handleGooglePlayResult(GP_LOGIN, GP_ERROR_USER_CANCELLED, null);
			}
			break;
		case REQUEST_AUTHORIZATION:
			if (resultCode == RESULT_OK) {
				getAccessTokenAndID();
			} else {
				handleGooglePlayResult(GP_LOGIN, GP_ERROR_USER_CANCELLED, null);
			}
			break;
		}
	}
	
	public static void unlockAchievement(final String achievementID){
		// Fire-and-forget: no outcome is reported to native code.
		GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Games.Achievements.unlock(google_api_client, achievementID);
			}
		});
	}
	
	public static void unlockIncreaseAchivement(final String achievementID){
		GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Adds exactly one step to an incremental achievement on each call.
				Games.Achievements.increment(google_api_client, achievementID, 1);
			}
		});
	}
	
	public static void showAchievement(){
		GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = Games.Achievements.getAchievementsIntent(google_api_client);
				if (intent == null) {
					Log.e(TAG, "intent is null");
				} else {
					// Neither 5001 nor 5002 is handled in handleActivityResult, so closing the
					// achievements or leaderboard screen triggers nothing.
					final int REQUEST_CODE_ACHIEVEMENTS = 5001;
					GameAppInfo.getMainActivity().startActivityForResult(intent, REQUEST_CODE_ACHIEVEMENTS);
				}
			}
		});
	}
	
	public static void updateScore(String leaderboardID, int score){
		// Runs on the caller's thread, unlike the other Games calls, which are posted to the UI
		// thread.
		Games.Leaderboards.submitScore(google_api_client, leaderboardID, score);
	}
	
	public static void showLeaderboard(final String leaderboardID){
		GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = Games.Leaderboards.getLeaderboardIntent(google_api_client, leaderboardID);
				final int REQUEST_CODE_LEADERBOARD = 5002;
				GameAppInfo.getMainActivity().startActivityForResult(intent, REQUEST_CODE_LEADERBOARD);
			}
		});
	}
	
	/**
	 * Disconnects only when connected, and unlike logout it does not clear the default account.
	 */
	public static void disconnect(){
		if(checkLogin()){
			google_api_client.disconnect();
		}
	}
	
	/**
	 * Must be called when the resolution error dialog is dismissed; otherwise every later
	 * connection failure is ignored.
	 */
	public static void onDialogDismissed() {
		mResolvingError = false;
	}
	
	/**
	 * Implemented in native code. userInfo is the Bundle on success and null for every error code.
	 */
	private static native void handleGooglePlayResult(String eventId, int errorCode, Object userInfo);

}
