/*
 * Robolectric tests of GooglePlayInterface: sign-in through AccountManager accounts and activity
 * results, achievements, leaderboards and the advertising id. addAccount puts an account in
 * AccountManager, with a token for SCOPE if one is given. startedFor waits for the activity
 * started with a given request code. awaitResult waits for the engine's handleGooglePlayResult
 * call and checks that it is a GOOGLEPLUS_LOGIN report. Code 0 follows a successful sign-in and
 * code 1 a cancelled screen; the third argument is the info Bundle.
 */
package com.minelor.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.minelor.spartanwar.GameTestBase;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.stubs.engine.Engine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class GooglePlayTest extends GameTestBase {
	/**
	 * AccountManager keeps tokens per account and type, so setAuthToken must use this exact string
	 * for the sign-in to find one.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me";
	private static final String RESULT = "GooglePlayInterface.handleGooglePlayResult";

	private static Account addAccount(String name, String token) {
		Account account = new Account(name, "com.google");
		AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
		manager.addAccountExplicitly(account, null, null);
		// With a null token the account has none stored, which makes the sign-in open the consent
		// screen.
		if (token != null) {
			manager.setAuthToken(account, SCOPE, token);
		}
		return account;
	}

	private Intent startedFor(int requestCode) {
		// A one-element array lets the lambda set the result. Each pass drains the whole queue and
		// keeps the last match, and the result is null if await gives up.
		Intent[] found = {null};
		await(() -> {
			ShadowActivity.IntentForResult r;
			while ((r = shadowOf(activity).getNextStartedActivityForResult()) != null) {
				if (r.requestCode == requestCode) {
					found[0] = r.intent;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static Engine.Call awaitResult(int count) {
		// count is the total number of results so far, since Engine is not cleared between them.
		// The checks read only the latest call.
		assertTrue(await(() -> Engine.count(RESULT) >= count));
		Engine.Call call = Engine.last(RESULT);
		assertEquals("GOOGLEPLUS_LOGIN", call.args[0]);
		return call;
	}

	private void signedIn() {
		// An account that already has a token signs in at start with no screen, and reports code 0
		// as the first result.
		addAccount("hero@example.com", "token-1");
		startGame();
		assertEquals(0, awaitResult(1).args[1]);
	}

	@Test
	public void signInThroughAccountScreenReportsAccountTokenAndPerson() {
		startGame();
		Intent screen = startedFor(GooglePlayInterface.RC_SIGN_IN);
		assertNotNull(screen);
		// The account screen alone reports nothing until it is answered.
		assertEquals(0, Engine.count(RESULT));

		addAccount("hero@example.com", "token-1");
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "hero@example.com"));
		Engine.Call call = awaitResult(1);
		assertEquals(0, call.args[1]);
		Bundle info = (Bundle) call.args[2];
		assertEquals("hero@example.com", info.getString("ACCOUNT"));
		assertEquals("token-1", info.getString("ACCESS_TOKEN"));
		// USER_NAME is the part of the account name before the @.
		assertEquals("hero", info.getString("USER_NAME"));
		assertNotNull(info.getString("USER_ID"));
		assertTrue(GooglePlayInterface.checkLogin());
	}

	@Test
	public void cancelledAccountScreenReportsUserCancelled() {
		startGame();
		shadowOf(activity).receiveResult(startedFor(GooglePlayInterface.RC_SIGN_IN), Activity.RESULT_CANCELED, null);
		Engine.Call call = awaitResult(1);
		// A cancelled screen reports code 1 and no info Bundle, and leaves checkLogin false.
		assertEquals(1, call.args[1]);
		assertNull(call.args[2]);
		assertFalse(GooglePlayInterface.checkLogin());
	}

	@Test
	public void missingTokenStartsConsentScreenAndItsAnswerEndsTheLogin() {
		Account hero = addAccount("hero@example.com", null);
		startGame();
		Intent consent = startedFor(GooglePlayInterface.REQUEST_AUTHORIZATION);
		assertNotNull(consent);
		// The consent screen names the stored account, and nothing is reported until it is
		// answered.
		assertEquals("hero@example.com", consent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(0, Engine.count(RESULT));

		// The same consent intent is answered twice. The cancel reports 1. After a token is
		// stored, the OK reports that token as the second result.
		shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
		assertEquals(1, awaitResult(1).args[1]);
		AccountManager.get(activity).setAuthToken(hero, SCOPE, "token-1");
		shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
		assertEquals("token-1", ((Bundle) awaitResult(2).args[2]).getString("ACCESS_TOKEN"));
	}

	@Test
	public void loginWhenConnectedReportsAtOnce() {
		signedIn();
		// When already signed in, login reports again without any screen, giving the second
		// result.
		GooglePlayInterface.login();
		assertEquals("hero@example.com", ((Bundle) awaitResult(2).args[2]).getString("ACCOUNT"));
	}

	@Test
	public void switchUserSignsInWithTheOtherAccount() {
		signedIn();
		addAccount("other@example.com", "token-2");
		// switchUser ends with the newly added account and its token.
		GooglePlayInterface.switchUser();
		Bundle info = (Bundle) awaitResult(2).args[2];
		assertEquals("other@example.com", info.getString("ACCOUNT"));
		assertEquals("token-2", info.getString("ACCESS_TOKEN"));
	}

	@Test
	public void logoutAndDisconnectEndTheConnection() {
		signedIn();
		GooglePlayInterface.logout();
		// logout clears the login at once. A later login still reports, and disconnect also leaves
		// checkLogin false.
		assertFalse(GooglePlayInterface.checkLogin());
		GooglePlayInterface.login();
		awaitResult(2);
		GooglePlayInterface.disconnect();
		assertFalse(GooglePlayInterface.checkLogin());
	}

	@Test
	public void achievementsAreUnlockedIncrementedAndShown() {
		signedIn();
		GooglePlayInterface.unlockAchievement("first_blood");
		GooglePlayInterface.unlockIncreaseAchivement("veteran");
		GooglePlayInterface.unlockIncreaseAchivement("veteran");
		GooglePlayInterface.showAchievement();
		// The achievements screen is started with request code 5001. Its Bundle marks one-shot
		// unlocks as "unlocked" and counts increments: two calls give "2".
		Bundle shown = startedFor(5001).getBundleExtra("achievements");
		assertEquals("unlocked", shown.getString("first_blood"));
		assertEquals("2", shown.getString("veteran"));
	}

	@Test
	public void leaderboardKeepsBestScoreAndIsShown() {
		signedIn();
		GooglePlayInterface.updateScore("arena", 50);
		// A lower later score does not replace 50, and the leaderboard screen (code 5002) carries
		// the best score as a long.
		GooglePlayInterface.updateScore("arena", 30);
		GooglePlayInterface.showLeaderboard("arena");
		Intent board = startedFor(5002);
		assertEquals("arena", board.getStringExtra("leaderboard"));
		assertEquals(50L, board.getLongExtra("score", 0));
	}

	@Test
	public void googleAdIdIsTheDevicesAdvertisingId() {
		startGame();
		// The id may arrive some time after start, so the test waits for it to be non-empty before
		// comparing it with the device's advertising id.
		assertTrue(await(() -> !CommonUtils.getGoogleAdID().isEmpty()));
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), CommonUtils.getGoogleAdID());
	}
}
