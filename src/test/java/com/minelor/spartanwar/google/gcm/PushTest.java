/*
 * Tests the GCM flow: registration after the game finishes loading, reporting ids to the push
 * server, messages with and without a running game, and GCM error dialogs. pushServer starts a
 * local HTTPS server with a certificate made by keytool for a fixed host name. It then points the
 * JVM's HTTPS proxy at a local tunnel, so the app's requests to that host land in posts. Each
 * request is answered with the next code in answers, or 200 when none is queued. gcm delivers an
 * intent to GCMIntentService and waits until the service stops itself. restoreProxy puts back the
 * default socket factory and proxy properties after each test.
 */
package com.minelor.spartanwar.google.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;

import com.minelor.spartanwar.GCMIntentService;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.GameTestBase;
import com.minelor.spartanwar.R;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class PushTest extends GameTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each entry is the request path, "?" and the body. The server thread adds entries while the
	 * test thread reads them.
	 */
	private final List<String> posts = new CopyOnWriteArrayList<>();
	/**
	 * Response codes consumed one per request, in order.
	 */
	private final Queue<Integer> answers = new ConcurrentLinkedQueue<>();
	/**
	 * Captured when the test object is built (index 0 host, 1 port) so restoreProxy can put back
	 * or clear them.
	 */
	private final String[] proxy = { System.getProperty("https.proxyHost"), System.getProperty("https.proxyPort") };
	/**
	 * The JVM default before pushServer replaces it, restored after each test.
	 */
	private final SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
	private HttpsServer server;
	private ServerSocket tunnel;

	/**
	 * The push server over TLS with a certificate made for its host and trusted here, reached through
	 * the JVM's HTTPS proxy setting: a local proxy that tunnels each connection to it.
	 */
	private void pushServer() throws Exception {
		File store = new File(app.getCacheDir(), "push.p12");
		String host = "push.gateway.game.example";
		// Runs the keytool of the running JVM and asserts exit code 0. The SAN entry lets HTTPS
		// hostname checks pass for the fixed host.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "push", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-keystore", store.getPath(),
				"-storepass", "secret").inheritIO().start().waitFor());
		KeyStore keys = KeyStore.getInstance(store, "secret".toCharArray());
		KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		km.init(keys, "secret".toCharArray());
		TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as trust store, so clients using this context accept the self-made
		// certificate.
		tm.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
		// HttpsURLConnection uses the default factory for connections opened afterwards, which is
		// why pushServer must run before startGame.
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		// Port 0 picks a free port; the tunnel later reads the actual one from getAddress().
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", ex -> {
			// Only the URI's path is kept, not its query, then the body after "?".
			posts.add(ex.getRequestURI().getPath() + "?" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Integer code = answers.poll();
			// A length of -1 sends the headers with no response body.
			ex.sendResponseHeaders(code == null ? 200 : code, -1);
			ex.close();
		});
		server.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread proxy = new Thread(() -> {
			try {
				while (true) {
					Socket client = tunnel.accept();
					InputStream in = client.getInputStream();
					// seen counts consecutive matches of the pattern CR, LF, CR, LF, so the loop
					// stops after the blank line ending CONNECT's headers. For "...\r\n\r\n", seen
					// goes 1, 2, 3, 4 and the loop ends. In "\r\nX", the X resets it to 0.
					for (int seen = 0, b; seen < 4 && (b = in.read()) != -1; ) {
						seen = b == (seen % 2 == 0 ? '\r' : '\n') ? seen + 1 : 0; // to the end of CONNECT's head
					}
					// After the 200 the client starts TLS inside the tunnel. The host named in
					// CONNECT is ignored and every tunnel goes to the local server, so the push
					// host needs no DNS entry.
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
					// Two copier threads cover the two directions; each closes its destination
					// socket when its source reaches end of stream.
					pipe(in, target);
					pipe(target.getInputStream(), client);
				}
			} catch (IOException closed) {
			}
		});
		proxy.setDaemon(true);
		proxy.start();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
	}

	/**
	 * Copies until end of stream on a daemon thread; try-with-resources then closes the
	 * destination socket.
	 */
	private static void pipe(InputStream from, Socket to) {
		Thread copy = new Thread(() -> {
			try (Socket out = to) {
				from.transferTo(out.getOutputStream());
			} catch (IOException closed) {
			}
		});
		copy.setDaemon(true);
		copy.start();
	}

	@After
	public void restoreProxy() throws IOException {
		// server and tunnel are both set in pushServer, so one null check covers both; tests
		// without a push server skip this.
		if (server != null) {
			server.stop(0);
			tunnel.close();
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(tls);
		for (int i = 0; i < 2; i++) {
			String key = i == 0 ? "https.proxyHost" : "https.proxyPort";
			if (proxy[i] == null) {
				System.clearProperty(key);
			} else {
				System.setProperty(key, proxy[i]);
			}
		}
	}

	/** GCM's part: delivers an intent to the app's GCMIntentService and waits until it is handled. */
	private static void gcm(Intent intent) {
		// create() followed by startCommand (flags 0, start id 1) runs the service's start path.
		// The wait ends when the shadow records that the service stopped itself.
		ServiceController<GCMIntentService> s = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		assertTrue(await(() -> shadowOf(s.get()).isStoppedBySelf()));
		// Runs work the handling posted to the main looper, such as dialogs or started activities.
		idle();
	}

	private Intent registrationRequest() {
		// Finishing the load is what makes the app start GCMIntentService. The first matching
		// started service is returned, and the list is cleared so a later call sees only new
		// starts; null when none.
		CommonUtils.onGameLoadingFinished();
		idle();
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			if (new ComponentName(app, GCMIntentService.class).equals(i.getComponent())) {
				shadowOf(app).clearStartedServices();
				return i;
			}
		}
		return null;
	}

	private static Intent message(String... extras) throws Exception {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// extras are key/value pairs at even and odd indexes. The keys "message" and "url" are
		// Base64-encoded and then URL-encoded, for example "Hi" becomes "SGk=" and then "SGk%3D";
		// other values go in unchanged.
		for (int k = 0; k < extras.length; k += 2) {
			String v = extras[k + 1];
			i.putExtra(extras[k], extras[k].matches("message|url") ? URLEncoder.encode(Base64.encodeToString(v.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8") : v);
		}
		return i;
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private Notification note() {
		// The notification the service posts under id 1001, or null when none is shown.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
	}

	private void click(int button) {
		// Idling afterwards lets the work posted by the click run before the next assertion.
		dialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void registersAfterLoadingAndWithPushServer() throws Exception {
		pushServer();
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		startGame();
		Intent reg = registrationRequest();
		String id = reg.getStringExtra("registration_id");
		gcm(reg);
		// After handling, the id is stored as the device token and exactly one POST reports it to
		// register.json along with the project.
		assertEquals(id, CommonUtils.getDeviceToken());
		assertEquals(1, posts.size());
		assertTrue(posts.get(0), posts.get(0).startsWith("/gcm/register.json?"));
		assertTrue(posts.get(0).contains("register_id=" + id) && posts.get(0).contains("project=spartanwar"));
		// A second load finish starts no new registration.
		assertNull(registrationRequest());

		// One 500 is queued. The first attempt fails, the retry finds the queue empty and gets
		// 200. That takes posts from 1 to 3, with at least 2000 ms between the two attempts.
		answers.add(500);
		long t = System.currentTimeMillis();
		assertTrue(GCMUtils.register(app, "r2"));
		assertTrue(System.currentTimeMillis() - t >= 2000);
		assertEquals(3, posts.size());
		// The unregister POST at index 3 carries the first registration id, not "r2".
		gcm(new Intent(reg.getAction()).putExtra("unregistered", app.getPackageName()));
		assertTrue(posts.get(3).startsWith("/gcm/unregister.json?") && posts.get(3).contains("register_id=" + id));
	}

	@Test
	public void messageInGameShowsDialogWithLink() throws Exception {
		startGame();
		// The HTML tags are stripped from the dialog text, and the positive button opens the url
		// with ACTION_VIEW.
		gcm(message("project", "spartanwar_tango", "message", "Hello <b>Sparta</b>", "url", "http://example.com/news"));
		assertTrue(dialog().isShowing());
		assertEquals("Hello Sparta", shadowOf(dialog()).getMessage().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/news", view.getDataString());
	}

	@Test
	public void messageWithoutGameOpensMessageScreenWhenAlertWanted() throws Exception {
		// No game is started here, so need_alert starts GCMMessageActivity instead of showing a
		// dialog.
		gcm(message("project", "spartanwar_tango", "message", "Come back", "need_alert", "true"));
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(GCMMessageActivity.class.getName(), screen.getComponent().getClassName());
		// The recorded intent is launched by hand so that its dialog is created.
		GCMMessageActivity shown = Robolectric.buildActivity(GCMMessageActivity.class, screen).setup().get();
		assertEquals("Come back", shadowOf(dialog()).getMessage().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		// The positive button starts GameActivity and finishes the message screen.
		assertEquals(GameActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shown.isFinishing());
	}

	@Test
	public void messageWithoutGamePostsNotificationElseDropsOrDeletes() throws Exception {
		// A foreign project, a missing message and a missing project each post no notification.
		gcm(message("project", "other_project", "message", "Not ours"));
		gcm(message("project", "spartanwar_tango"));
		gcm(message("message", "No project"));
		assertNull(note());

		gcm(message("project", "spartanwar_tango", "message", "New event", "url", "http://example.com/event"));
		assertEquals("New event", note().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification carries the text, a number of 1 and a tap intent that views the url.
		assertEquals(1, note().number);
		Intent tap = shadowOf(note().contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://example.com/event", tap.getDataString());

		// The message flagged delete leaves the shown text as it was.
		gcm(message("project", "spartanwar_tango", "message", "Gone", "delete", "true"));
		assertEquals("New event", note().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A further message leaves the number at 1 rather than counting up.
		gcm(message("project", "spartanwar_tango", "message", "Another"));
		assertEquals(1, note().number);
	}

	@Test
	public void gcmErrorsShowTheirDialogsUntilMuted() throws Exception {
		for (String error : new String[] {"ACCOUNT_MISSING", "AUTHENTICATION_FAILED"}) {
			// Before the game runs, these errors show no dialog.
			gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", error)); // no game: no dialog
		}
		assertNull(ShadowDialog.getLatestDialog());
		startGame();
		Intent reg = registrationRequest();
		// The registration intent started after loading already carries ACCOUNT_MISSING, so
		// delivering it shows that error's dialog.
		assertEquals("ACCOUNT_MISSING", reg.getStringExtra("error"));
		gcm(reg);
		assertEquals(app.getString(R.string.dialog_msg_gcm_error_account_missing), shadowOf(dialog()).getMessage().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(app).getNextStartedActivity().getAction());

		// putExtra changes reg in place, so the same intent is delivered again with a new error.
		gcm(reg.putExtra("error", "AUTHENTICATION_FAILED"));
		AlertDialog auth = dialog();
		assertEquals(app.getString(R.string.dialog_msg_gcm_error_authentication_failed), shadowOf(auth).getMessage().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		gcm(reg.putExtra("error", "ACCOUNT_MISSING"));
		// The negative button is pressed on the ACCOUNT_MISSING dialog shown by this delivery
		// before AUTHENTICATION_FAILED is sent once more.
		click(AlertDialog.BUTTON_NEGATIVE);
		gcm(reg.putExtra("error", "AUTHENTICATION_FAILED"));
		assertFalse(auth.isShowing());
	}
}
