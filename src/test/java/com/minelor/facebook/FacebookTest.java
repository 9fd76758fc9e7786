/*
 * Robolectric tests of FacebookInterface against a local HTTP server, whose address is placed in
 * the facebook.graph.url system property. A typical test calls FacebookInterface. It then uses
 * next() to find the Facebook activity that was started, answer() to return a result to it, and
 * expect() to wait for the engine's handleFacebookResult call and check its request name, code and
 * data. In these tests code 0 follows success, 1 follows a cancel or a share without post_id, 2
 * follows getUserInfo before login, 3 follows a rejected argument, and 4 follows an error answer
 * or a server failure.
 */
package com.minelor.facebook;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.minelor.spartanwar.GameTestBase;
import com.minelor.stubs.engine.Engine;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class FacebookTest extends GameTestBase {
	/**
	 * Engine records calls under this method name, and every Facebook result is reported through
	 * it.
	 */
	private static final String FB = "FacebookInterface.handleFacebookResult";
	private static final String ME = "{\"id\":\"7\",\"name\":\"Ann\",\"picture\":{\"data\":{\"url\":\"http://p\"}}}";
	private HttpServer server;
	/**
	 * answers maps a request path to the JSON body to return, with "{}" when no body is set.
	 * queries keeps the last query string seen for each path. Both are concurrent because the
	 * server's dispatcher thread writes them while the test thread reads them.
	 */
	private final Map<String, String> answers = new ConcurrentHashMap<>(), queries = new ConcurrentHashMap<>();
	/**
	 * Status code for every response. A test sets it to 500 to make the following Graph calls
	 * fail.
	 */
	private int status = 200;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			queries.put(path, ex.getRequestURI().getQuery());
			byte[] body = answers.getOrDefault(path, "{}").getBytes(UTF_8);
			// The exact body length is given, and since "{}" and every answer are non-empty, the
			// response has a fixed length and is not chunked.
			ex.sendResponseHeaders(status, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// This is set before startGame so the address is already in place for the game's first
		// Graph request.
		System.setProperty("facebook.graph.url", "http://127.0.0.1:" + server.getAddress().getPort());
		startGame();
	}

	@After
	public void stop() {
		// The property is cleared so it does not carry over to tests in other classes.
		System.clearProperty("facebook.graph.url");
		server.stop(0);
	}

	/**
	 * Runs pending main-looper work, then drains the queue of started-for-result intents. It
	 * returns the first intent aimed at com.facebook.FacebookActivity and discards other intents
	 * it passes. It returns null when no such activity was started.
	 */
	private Intent next() {
		idle();
		for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
			if ("com.facebook.FacebookActivity".equals(r.intent.getComponent().getClassName())) {
				return r.intent;
			}
		}
		return null;
	}

	private void answer(Intent request, int code, String... extras) {
		Intent data = new Intent();
		// extras alternate key and value: ("access_token", "T1") puts one string extra. data is
		// never null, even when there are no extras.
		for (int i = 0; i < extras.length; i += 2) {
			data.putExtra(extras[i], extras[i + 1]);
		}
		shadowOf(activity).receiveResult(request, code, data);
	}

	/**
	 * Waits for at least one result, then compares the latest call's arguments in the order
	 * request name, code, data. It then clears Engine so the next expect sees only new calls.
	 */
	private static void expect(String request, int code, Object data) {
		assertTrue(await(() -> Engine.count(FB) > 0));
		assertEquals(Arrays.asList(request, code, data), Arrays.asList(Engine.last(FB).args));
		Engine.clear();
	}

	private void login(String token) {
		FacebookInterface.login();
		answer(next(), RESULT_OK, "access_token", token);
		expect("FACEBOOK_LOGIN", 0, null);
	}

	@Test
	public void loginLogoutAndSwitchUser() {
		assertNull(FacebookInterface.getAccessToken());
		FacebookInterface.login();
		Intent request = next();
		// The first login asks for publish_actions.
		assertEquals("publish_actions", request.getStringExtra("scope"));
		answer(request, RESULT_OK, "access_token", "T1");
		expect("FACEBOOK_LOGIN", 0, null);
		assertEquals("T1", FacebookInterface.getAccessToken());

		// A second login while a token is held starts no activity and still reports code 0.
		FacebookInterface.login();
		assertNull(next());
		expect("FACEBOOK_LOGIN", 0, null);

		FacebookInterface.switchuser();
		request = next();
		// switchuser drops the current token before the new dialog is even answered.
		assertNull(FacebookInterface.getAccessToken());
		answer(request, RESULT_OK, "access_token", "T2");
		expect("FACEBOOK_SWITCHUSER", 0, null);
		// After the switch the token's permissions are exactly {email}, with nothing carried over
		// from the first login.
		assertEquals(new HashSet<>(Arrays.asList("email")), AccessToken.getCurrentAccessToken().getPermissions());

		FacebookInterface.logout();
		idle();
		assertNull(FacebookInterface.getAccessToken());
		// Logout reports nothing to the engine; Engine was emptied by the last expect.
		assertEquals(0, Engine.count(FB));
	}

	@Test
	public void loginCancelledOrFailed() {
		FacebookInterface.login();
		answer(next(), RESULT_CANCELED);
		expect("FACEBOOK_LOGIN", 1, null);
		FacebookInterface.login();
		answer(next(), RESULT_OK, "error", "denied");
		// An OK result that carries an error extra counts as a failure (code 4) and leaves the
		// user logged out.
		expect("FACEBOOK_LOGIN", 4, null);
		assertFalse(FacebookInterface.checkLogin());
	}

	@Test
	public void userInfoFromGraph() {
		FacebookInterface.getUserInfo();
		// Before any login, getUserInfo fails at once with code 2 and opens no dialog.
		expect("FACEBOOK_GET_USER_INFO", 2, null);
		login("T1");
		answers.put("/me", ME);
		FacebookInterface.getUserInfo();
		expect("FACEBOOK_GET_USER_INFO", 0, ME);
		// The query carries both the requested field list and the current token.
		assertTrue(queries.get("/me").contains("fields=id,name,picture"));
		assertTrue(queries.get("/me").contains("access_token=T1"));
		// A 500 answer from the server turns into code 4.
		status = 500;
		FacebookInterface.getUserInfo();
		expect("FACEBOOK_GET_USER_INFO", 4, null);
	}

	@Test
	public void grantPermissionAsksOnlyForMissingScope() {
		login("T1");
		FacebookInterface.grantPermission("publish_actions");
		// A scope the token already holds is granted at once, with no dialog, and the scope is
		// echoed back as the data.
		assertNull(next());
		expect("FACEBOOK_GRANT_PERMISSION", 0, "publish_actions");

		answers.put("/me", ME);
		FacebookInterface.grantPermission("user_friends");
		Intent request = next();
		assertEquals("user_friends", request.getStringExtra("scope"));
		// getBooleanExtra defaults to true here, so passing requires a publish extra that is
		// present and false.
		assertFalse(request.getBooleanExtra("publish", true));
		answer(request, RESULT_OK, "access_token", "T2");
		// A new grant yields two results: the grant first, then a user-info refresh. The test
		// waits for both and reads the first from calls().
		assertTrue(await(() -> Engine.count(FB) == 2));
		assertEquals(Arrays.asList("FACEBOOK_GRANT_PERMISSION", 0, "user_friends"), Arrays.asList(Engine.calls(FB).get(0).args));
		expect("FACEBOOK_GET_USER_INFO", 0, ME);
		// The new token keeps the earlier scope alongside the new one.
		assertTrue(FacebookInterface.checkPermission("user_friends"));
		assertTrue(FacebookInterface.checkPermission("publish_actions"));
	}

	@Test
	public void friendsFromGraph() {
		login("T1");
		answers.put("/me/invitable_friends", "{\"data\":[{\"id\":\"1\"}]}");
		FacebookInterface.getInvitableFriends();
		expect("FACEBOOK_GET_INVITABLE_FRIENDS", 0, "{\"data\":[{\"id\":\"1\"}]}");

		answers.put("/me/friends", "{\"data\":[{\"id\":\"2\"}]}");
		FacebookInterface.getFriendsInGame();
		// getFriendsInGame first asks for user_friends, and the friends query is then made with
		// the token from that answer (T2).
		Intent request = next();
		assertEquals("user_friends", request.getStringExtra("scope"));
		answer(request, RESULT_OK, "access_token", "T2");
		expect("FACEBOOK_GET_FRIENDS_IN_GAME", 0, "{\"data\":[{\"id\":\"2\"}]}");
		assertTrue(queries.get("/me/friends").contains("access_token=T2"));
	}

	@Test
	public void inviteFriends() {
		// A null link is rejected with code 3 and no dialog.
		FacebookInterface.inviteFriends(null, null);
		expect("FACEBOOK_INVITE_FRIENDS", 3, null);
		FacebookInterface.inviteFriends("http://app/link", null);
		Intent request = next();
		assertEquals("http://app/link", request.getStringExtra("app_link_url"));
		answer(request, RESULT_OK, "didComplete", "1");
		assertTrue(await(() -> Engine.count(FB) > 0));
		// Here the data is the returned Bundle itself. Bundle has no value-based equals, so its
		// didComplete extra is read directly instead of going through expect.
		assertEquals("1", ((Bundle) Engine.last(FB).args[2]).getString("didComplete"));
	}

	@Test
	public void sendGameRequest() {
		FacebookInterface.sendGameRequest("9", "send", "o1", "m", "t");
		// Without a login, sendGameRequest starts nothing and reports nothing.
		assertNull(next());
		assertEquals(0, Engine.count(FB));

		login("T1");
		FacebookInterface.sendGameRequest("9", "askfor", "o1", "m", "t");
		Intent request = next();
		// askfor is sent upper-cased as action_type, together with object_id.
		assertEquals("ASKFOR", request.getStringExtra("action_type"));
		assertEquals("o1", request.getStringExtra("object_id"));
		answer(request, RESULT_OK, "request", "R5");
		expect("FACEBOOK_SEND_GAME_REQUEST", 0, "R5");

		FacebookInterface.sendGameRequest("9", "gift", "o1", "m", "t");
		request = next();
		// A gift sends neither extra, and an OK answer without a request extra gives code 4.
		assertNull(request.getStringExtra("action_type"));
		assertNull(request.getStringExtra("object_id"));
		answer(request, RESULT_OK);
		expect("FACEBOOK_SEND_GAME_REQUEST", 4, null);
	}

	@Test
	public void shareLink() {
		Bundle params = new Bundle();
		for (String key : new String[] {"TITLE", "DESCRIPTION", "URL", "IMAGE", "CAPTION"}) {
			params.putString(key, "http://" + key);
		}
		FacebookInterface.share("links", params);
		Intent request = next();
		// URL, IMAGE and CAPTION reach the dialog as link, picture and caption.
		assertEquals("http://URL", request.getStringExtra("link"));
		assertEquals("http://IMAGE", request.getStringExtra("picture"));
		assertEquals("http://CAPTION", request.getStringExtra("caption"));
		answer(request, RESULT_OK, "post_id", "P1");
		expect("FACEBOOK_SHARE", 0, "P1");

		FacebookInterface.share("links", params);
		// An OK result without post_id reports 1, the same code as a cancel.
		answer(next(), RESULT_OK);
		expect("FACEBOOK_SHARE", 1, null);
		FacebookInterface.share("photos", params);
		// A photos share is rejected with 3 and no dialog. A link share that lacks URL fails with
		// 4.
		expect("FACEBOOK_SHARE", 3, null);
		params.remove("URL");
		FacebookInterface.share("links", params);
		expect("FACEBOOK_SHARE", 4, null);
	}

	@Test
	public void appEventsFollowTheActivity() {
		String pkg = activity.getPackageName();
		// Logs under the AppEventsLogger tag show activateApp when the game starts and
		// deactivateApp on pause, each followed by the package name.
		assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(l -> l.msg.equals("activateApp " + pkg)));
		controller.pause();
		assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(l -> l.msg.equals("deactivateApp " + pkg)));
	}
}
