/*
 * Tests ExtHttpConnection and NetUtils against an HttpServer on a free local port: each test
 * registers routes, starts connections, then waits for the engine callbacks that Engine records.
 * route() keeps each request's headers and body by path so tests can check what the client sent,
 * and nth() blocks until the n-th callback arrives and checks it ran on the GL thread. Replies are
 * routed by mode, format and content type to text, decrypted JSON, binary, download, progress or
 * error callbacks. The two latches let a handler stall until the test or teardown releases it.
 */
package com.minelor.spartanwar.utils.network;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.minelor.spartanwar.GameTestBase;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.stubs.engine.Engine;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NetworkTest extends GameTestBase {
	/**
	 * Prefix of the callback names that Engine records for ExtHttpConnection.
	 */
	private static final String H = "ExtHttpConnection.";
	/**
	 * NORMAL, DOWNLOAD and PLAIN go to setRequestMode and UNKNOWN and JSON to setRequsetFormat;
	 * NORMAL and UNKNOWN share the value 0 but belong to different setters.
	 */
	private static final int NORMAL = 0, DOWNLOAD = 1, PLAIN = 2, UNKNOWN = 0, JSON = 2;
	private HttpServer server;
	/**
	 * Written on server executor threads and read on the test thread, hence concurrent maps; a
	 * later request to the same path replaces the entry.
	 */
	private final Map<String, Headers> seen = new ConcurrentHashMap<>();
	private final Map<String, String> bodies = new ConcurrentHashMap<>();
	/**
	 * arrived opens once a stalled handler has its request; release lets stalled handlers answer.
	 * Each needs only one countDown to open.
	 */
	private final CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which conn() reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets stalled handlers block without holding up requests to other routes.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		startGame();
	}

	@After
	public void stopServer() {
		// Opening release first lets handlers still parked in release.await finish before the
		// server stops.
		release.countDown();
		server.stop(0);
	}

	private void route(String path, HttpHandler h) {
		server.createContext(path, ex -> {
			seen.put(path, ex.getRequestHeaders());
			// The body is read before the route's handler runs, so it is captured even when that
			// handler stalls.
			bodies.put(path, new String(ex.getRequestBody().readAllBytes(), UTF_8));
			h.handle(ex);
		});
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data, String... hdr) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// hdr holds name, value pairs; an odd length throws on the last name. add keeps repeated
		// header names rather than replacing them.
		for (int i = 0; i < hdr.length; i += 2) {
			ex.getResponseHeaders().add(hdr[i], hdr[i + 1]);
		}
		// sendResponseHeaders treats a length of 0 as a chunked body of any length, so an empty
		// data array would be sent chunked rather than as a fixed zero length.
		ex.sendResponseHeaders(code, data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}

	private ExtHttpConnection conn(String path, int mode, int format) {
		// The URL carries no scheme, only host, port and path, and the path doubles as the
		// connection name; the timeout test expects that name in its error text and looks for a
		// thread by it.
		ExtHttpConnection c = new ExtHttpConnection("127.0.0.1:" + server.getAddress().getPort() + path, path);
		c.setRequestMode(mode);
		c.setRequsetFormat(format);
		// Every connection built here turns on the common callbacks, which are what nth() waits
		// for.
		c.setHasCommonCallBack(true);
		return c;
	}

	/** Waits for the n-th call of the callback and returns its arguments. */
	private Object[] nth(String callback, int n) {
		// await polls the recorded count, so callbacks from network threads can be waited on; n
		// counts calls since the start of the test, not since the last wait.
		assertTrue(callback, await(() -> Engine.count(H + callback) >= n));
		Engine.Call call = Engine.calls(H + callback).get(n - 1);
		assertTrue(call.thread.startsWith("GLThread"));
		return call.args;
	}

	/**
	 * Encrypts as the server would, AES/CBC with PKCS5 padding under Engine's key and a fresh
	 * 16-byte IV array, so the client's decryption can be checked.
	 */
	private static byte[] aes(String text) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Engine.AES_KEY.getBytes(UTF_8), "AES"), new IvParameterSpec(new byte[16]));
		return c.doFinal(text.getBytes(UTF_8));
	}

	@Test
	public void getDeliversTextAndStatus() {
		// Non-ASCII text checks that the body is decoded as UTF-8 before the text callback.
		route("/t", ex -> send(ex, 200, "text/html", "héllo".getBytes(UTF_8)));
		conn("/t", NORMAL, UNKNOWN).start();
		assertArrayEquals(new Object[] {200, "héllo"}, nth("jniCallLuaTextCallback", 1));
	}

	@Test
	public void jsonIsDecryptedWithEngineKeyUnlessNotEncrypt() throws Exception {
		String json = "{\"gold\":12}";
		// The encrypted body is served as text/plain and still decrypted because the connection
		// asks for JSON; /p is plain JSON in PLAIN mode, and /bad sends undecryptable text as
		// application/json, reaching the error callback while the JSON count stays at 2.
		byte[] enc = aes(json);
		route("/e", ex -> send(ex, 200, "text/plain", enc));
		route("/p", ex -> send(ex, 200, "application/json", json.getBytes(UTF_8)));
		route("/bad", ex -> send(ex, 200, "application/json", "not encrypted!!".getBytes(UTF_8)));
		conn("/e", NORMAL, JSON).start();
		assertArrayEquals(new Object[] {200, json}, nth("jniCallLuaJsonCallback", 1));
		conn("/p", PLAIN, UNKNOWN).start();
		assertArrayEquals(new Object[] {200, json}, nth("jniCallLuaJsonCallback", 2));
		conn("/bad", NORMAL, UNKNOWN).start();
		assertEquals("Connection get null json, maybe AES Decryption Error", nth("jniCallLuaErrorCallback", 1)[1]);
		assertEquals(2, Engine.count(H + "jniCallLuaJsonCallback"));
	}

	@Test
	public void binaryFromContentTypeAndGzipIsUnzipped() throws Exception {
		// The image/png type alone makes the first reply binary; the second has a generic type
		// with a gzip Content-Encoding and must arrive unzipped as the same bytes.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		// Closing the GZIP stream in try-with-resources writes its trailer before toByteArray is
		// taken.
		try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
			gz.write(png);
		}
		route("/i", ex -> send(ex, 200, "image/png", png));
		route("/z", ex -> send(ex, 200, "application/octet-stream", zipped.toByteArray(), "Content-Encoding", "gzip"));
		conn("/i", NORMAL, UNKNOWN).start();
		assertArrayEquals(png, (byte[]) nth("jniCallLuaBinaryCallback", 1)[1]);
		conn("/z", NORMAL, UNKNOWN).start();
		assertArrayEquals(png, (byte[]) nth("jniCallLuaBinaryCallback", 2)[1]);
	}

	@Test
	public void postSendsBodyHeadersAndCookies() {
		// The first reply sets a cookie; the first request must carry none, and the next request
		// must send it back without the Path attribute.
		route("/login", ex -> send(ex, 200, "text/plain", "ok".getBytes(), "Set-Cookie", "sid=abc42; Path=/"));
		route("/next", ex -> send(ex, 200, "text/plain", "again".getBytes()));
		ExtHttpConnection c = conn("/login", NORMAL, UNKNOWN);
		// The method is given in lower case, and the server still receives the body.
		c.setRequestMethod("post");
		c.setHeaderValue("X-Game", "sw");
		c.setRequestBody("user=a&pw=b");
		c.start();
		nth("jniCallLuaTextCallback", 1);
		assertEquals("user=a&pw=b", bodies.get("/login"));
		Headers h = seen.get("/login");
		assertEquals("sw", h.getFirst("X-Game"));
		// Besides the custom header, the request carries AndroidID equal to DeviceInfo's value and
		// a DeviceID whose value is not checked.
		assertEquals(DeviceInfo.getAndroidId(), h.getFirst("AndroidID"));
		assertTrue(h.containsKey("DeviceID"));
		assertNull(h.getFirst("Cookie"));
		conn("/next", NORMAL, UNKNOWN).start();
		nth("jniCallLuaTextCallback", 2);
		assertEquals("sid=abc42", seen.get("/next").getFirst("Cookie"));
	}

	@Test
	public void progressAndDownloadToNewFolder() throws Exception {
		// 3000 bytes with a nonzero last byte, so a copy whose tail was never filled fails the
		// equality check.
		byte[] data = new byte[3000];
		data[2999] = 7;
		route("/f", ex -> send(ex, 200, "application/octet-stream", data));
		ExtHttpConnection c = conn("/f", NORMAL, UNKNOWN);
		c.setHasProgressCallBack(true);
		c.start();
		nth("jniCallLuaBinaryCallback", 1);
		// The last progress call reports 100 with the whole 3000-byte buffer and the first is
		// below 100, so progress is reported more than once.
		Object[] last = Engine.last(H + "jniCallLuaProgressCallback").args;
		assertEquals(100f, last[0]);
		assertEquals(3000, ((byte[]) last[1]).length);
		assertTrue((float) Engine.calls(H + "jniCallLuaProgressCallback").get(0).args[0] < 100f);
		// Clears recorded calls so the download run's callbacks and progress are counted afresh.
		Engine.clear();
		// dl/a does not exist under the cache dir, so the download has to create the parent
		// folders before writing.
		File file = new File(activity.getCacheDir(), "dl/a/f.bin");
		c = conn("/f", DOWNLOAD, UNKNOWN);
		c.setHasProgressCallBack(true);
		c.setLocalPath(file.getPath());
		c.start();
		// Download mode reports the local path in place of the bytes.
		assertArrayEquals(new Object[] {200, file.getPath()}, nth("jniCallLuaDownloadCallback", 1));
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		assertEquals(100f, Engine.last(H + "jniCallLuaProgressCallback").args[0]);
	}

	@Test
	public void errorStatusCancelTimeoutAndBadUrl() throws Exception {
		// Shared by /hang and /slow: it signals arrival, then parks until release opens, so
		// neither request is answered in time.
		HttpHandler stall = ex -> {
			arrived.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			send(ex, 200, "text/plain", "late".getBytes());
		};
		route("/404", ex -> send(ex, 404, "text/plain", "nope".getBytes()));
		route("/hang", stall);
		route("/slow", stall);
		conn("/404", NORMAL, UNKNOWN).start();
		// A 404 still arrives through the text callback with its status and body, not as an error.
		assertArrayEquals(new Object[] {404, "nope"}, nth("jniCallLuaTextCallback", 1));

		ExtHttpConnection c = conn("/hang", NORMAL, UNKNOWN);
		c.start();
		assertTrue(arrived.await(10, TimeUnit.SECONDS));
		// Canceling while the server stalls marks the connection canceled and yields the first
		// error callback.
		c.cancle();
		assertTrue(c.isCanceled());
		nth("jniCallLuaErrorCallback", 1);

		c = conn("/slow", NORMAL, UNKNOWN);
		// With 0.5 the stalled /slow request times out and the error text names its path.
		c.setTimeOut(0.5);
		c.start();
		assertEquals("Connection Timout:/slow", nth("jniCallLuaErrorCallback", 2)[1]);
		// Releasing now lets both stalled handlers answer late; joining the thread named /slow and
		// draining the GL thread gives those replies their chance, and the counts then show no
		// extra text or error callback.
		release.countDown();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("/slow")) {
				t.join(5000);
			}
		}
		waitGl();
		assertEquals(2, Engine.count(H + "jniCallLuaErrorCallback"));
		assertEquals(1, Engine.count(H + "jniCallLuaTextCallback"));

		// A URL whose port is not a number fails in the constructor and is reported once as
		// jniLuaLError.
		new ExtHttpConnection("http://127.0.0.1:port/", "bad");
		assertEquals(1, Engine.count(H + "jniLuaLError"));
	}

	@Test
	public void openUrlChooserMarketAndWebFallback() throws Exception {
		ExtHttpConnection.openURL("www.example.org/news");
		idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://www.example.org/news", inner.getDataString());

		// A market URL opens directly as a VIEW intent while activities are not checked.
		ExtHttpConnection.openURL("market://details?id=com.x.y");
		idle();
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=com.x.y", started.getDataString());

		ComponentName chooser = new ComponentName("android", "Chooser");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, filter);
		// With checking on only registered activities resolve and only the chooser is registered,
		// so the market intent has no handler and openURL falls back to a chooser over the store
		// web page with the same id.
		shadowOf(activity.getApplication()).checkActivities(true);
		ExtHttpConnection.openURL("market://details?id=com.x.y");
		idle();
		inner = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://play.google.com/store/apps/details?id=com.x.y", inner.getDataString());
	}

	@Test
	public void cryptoAndEncodings() {
		String text = "{\"msg\":\"héllo + world/?\"}";
		// aesDefaultEncrypt's output is URL-encoded; urlDecode then aesDecryptFromBase64 with
		// Engine's key restores the text.
		String enc = NetUtils.aesDefaultEncrypt(text, "");
		assertEquals(text, NetUtils.aesDecryptFromBase64(NetUtils.urlDecode(enc).getBytes(), Engine.AES_KEY));
		byte[] key = "0123456789abcdef01234567".getBytes();
		byte[] iv = new byte[16];
		// Round trips with a 24-byte key, with an IV and with null; a 15-byte key or an 8-byte IV
		// makes both directions answer null instead of throwing.
		assertArrayEquals(text.getBytes(), NetUtils.aesDecrypt(NetUtils.aesEncrypt(text.getBytes(), key, iv), key, iv));
		assertArrayEquals(text.getBytes(), NetUtils.aesDecrypt(NetUtils.aesEncrypt(text.getBytes(), key, null), key, null));
		assertNull(NetUtils.aesEncrypt(text.getBytes(), new byte[15], iv));
		assertNull(NetUtils.aesDecrypt(new byte[16], new byte[15], iv));
		assertNull(NetUtils.aesEncrypt(text.getBytes(), key, new byte[8]));
		assertNull(NetUtils.aesDecrypt(new byte[16], key, new byte[8]));
		// Form encoding: space becomes +, reserved characters and each UTF-8 byte become percent
		// escapes.
		assertEquals("a+b%26c%3D%C3%BC", NetUtils.urlEncode("a b&c=ü"));
		assertEquals("a b&c=ü", NetUtils.urlDecode("a+b%26c%3D%C3%BC"));
		// md5Encode answers upper-case hex.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", NetUtils.md5Encode("abc"));
		assertEquals("aGVsbG8=", NetUtils.encodeBase64("hello"));
	}
}
