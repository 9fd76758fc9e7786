/*
 * Tests CommonUtils and DeviceInfo in a running game: device ids and the stored installation id,
 * screen scaling by aspect ratio, network state, language mapping, alert dialogs, mail, toasts,
 * the wake lock and the web view laid over the game. onGl imitates calls the engine makes on the
 * GL thread. engineWaitsForUi checks calls that must block their caller until the UI thread has
 * done its part. Calls the game makes back into the engine are read from Engine's call log,
 * together with the thread each ran on.
 */
package com.minelor.spartanwar.utils.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.net.wifi.*;
import android.os.*;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.minelor.spartanwar.*;
import com.minelor.spartanwar.utils.alert.CustomAlertDialog;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.stubs.engine.Engine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.*;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;

public class CommonUtilsTest extends GameTestBase {

	@Test
	public void deviceFacts() throws Exception {
		startGame();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("IMEI7");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		mem.availMem = 123456789L;
		shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(mem);
		// Gives the package a signature, with which isUsingReleaseKey must be false.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.signatures = new Signature[] { new Signature("30820102") };
		String udid = CommonUtils.getUDID();
		// The advertising id arrives asynchronously, so the test polls until it is set.
		assertTrue(await(() -> !CommonUtils.getGoogleAdID().isEmpty()));
		String adId = CommonUtils.getGoogleAdID();
		// A second init reads the id back from .INSTALLATION on external storage instead of making
		// a new one.
		DeviceInfo.init(); // as on the next start

		assertEquals(udid, CommonUtils.getUDID());
		File installation = new File(Environment.getExternalStorageDirectory(), "minelor/config/spartanwar/.INSTALLATION");
		assertEquals(udid, new String(Files.readAllBytes(installation.toPath())));
		// Replaces the config directory with a plain file, so the id can't be stored. init then
		// gives an empty UDID while the ad id stays the same.
		assertTrue(installation.delete() && installation.getParentFile().delete() && installation.getParentFile().createNewFile());
		DeviceInfo.init(); // storage that can't be written: no id, and the start goes on
		assertEquals("", CommonUtils.getUDID());
		assertTrue(await(() -> adId.equals(CommonUtils.getGoogleAdID())));
		// The OpenUDID is the MD5 of the Android id plus Build.SERIAL, as 32 upper-case hex
		// digits; %032X keeps leading zeros.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("a1d" + Build.SERIAL).getBytes("UTF-8"));
		assertEquals(String.format("%032X", new BigInteger(1, md5)), CommonUtils.getOpenUDID());
		assertEquals("a1d", CommonUtils.getAndroidId());
		assertEquals("IMEI7", CommonUtils.getDeviceId());
		assertEquals("aa:bb:cc:dd:ee:ff", CommonUtils.getMacAddress());
		assertEquals("", CommonUtils.getDeviceToken()); // GCM not registered yet
		assertEquals("1.0", CommonUtils.getAppVersion());
		assertEquals(TimeZone.getDefault().getID(), CommonUtils.getTimeZone());
		assertEquals(Build.BRAND + "_" + Build.MODEL + "_" + Build.PRODUCT, CommonUtils.getDeviceVersion());
		assertEquals(Build.VERSION.RELEASE, CommonUtils.getOSVersion());
		// Takes the digits of the first /proc/meminfo line on the machine running the test (kB)
		// and multiplies by 1024 to get bytes.
		String kb = Files.readAllLines(new File("/proc/meminfo").toPath()).get(0).replaceAll("\\D", "");
		assertEquals(Long.parseLong(kb) * 1024, CommonUtils.getDeviceTotalMemSize());
		assertEquals(123456789L, CommonUtils.getDeviceAvailMemSize());
		assertEquals("Game", CommonUtils.getGameName());
		assertEquals("en", CommonUtils.getDeviceLanguage());
		assertEquals("com.minelor.spartanwar", CommonUtils.getBundleIdentifier());
		assertEquals(7, CommonUtils.getDragPixes());
		assertFalse(CommonUtils.isUsingReleaseKey());
		assertEquals("OK", CommonUtils.getXMLStringByName("ok"));
		assertEquals("", CommonUtils.getXMLStringByName("no_such_string"));
	}

	@Test
	public void screenStagesByAspectRatio() {
		startGame();
		// The default 320 by 470 screen scales against 640 by 960: 320/640 = 0.5 and 470/960 ≈
		// 0.4896. 1280 by 720 scales against 1136 by 640, and 1024 by 768 keeps a scale of 1.
		assertStage(320, 470, 320 / 640f, 470 / 960f);
		RuntimeEnvironment.setQualifiers("w1280dp-h720dp");
		DeviceInfo.init();
		assertStage(1280, 720, 1280 / 1136f, 720 / 640f);
		RuntimeEnvironment.setQualifiers("w1024dp-h768dp");
		DeviceInfo.init();
		assertStage(1024, 768, 1f, 1f);
	}

	private static void assertStage(int w, int h, float ws, float hs) {
		assertEquals(w, DeviceInfo.getScreenWidth());
		assertEquals(h, DeviceInfo.getScreenHeight());
		assertEquals(ws, DeviceInfo.getWidthScale(), 1e-6);
		assertEquals(hs, DeviceInfo.getHeightScale(), 1e-6);
	}

	@Test
	public void networkAndCountry() {
		startGame();
		ShadowConnectivityManager cm = shadowOf(DeviceInfo.getConnectManager());
		// Each row lists wifi up, mobile up, the expected isReachableWifi and the expected
		// isNetConnected. For example, mobile only gives 0 and 1.
		int[][] cases = { { 1, 0, 1, 1 }, { 0, 1, 0, 1 }, { 0, 0, 0, 0 } }; // wifi, mobile: results
		for (int[] c : cases) {
			net(cm, ConnectivityManager.TYPE_WIFI, c[0] == 1);
			net(cm, ConnectivityManager.TYPE_MOBILE, c[1] == 1);
			assertEquals(c[2], CommonUtils.isReachableWifi());
			assertEquals(c[3], CommonUtils.isNetConnected());
		}
		TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimCountryIso("de");
		// The SIM country is upper-cased; an empty one gives "US".
		assertEquals("DE", GameActivity.getCountryCode(activity));
		shadowOf(tm).setSimCountryIso("");
		assertEquals("US", GameActivity.getCountryCode(activity));
	}

	private static void net(ShadowConnectivityManager cm, int type, boolean up) {
		// Builds a network with subtype 0 that is available, connected only when up.
		cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up));
	}

	@Test
	public void languageFromTheEngine() {
		startGame();
		// "xx" maps to the device's own "en", so nothing is stored.
		CommonUtils.setLocale("xx"); // "en", already the device's
		assertFalse(DataUtils.getSharedPreferences().contains("KEY_USER_SET_LANGUAGE"));
		CommonUtils.setLocale("cn");
		assertEquals("zh_Hans", DataUtils.getGameSetLanguageCode());

		assertEquals("pt", LocaleUitls.getIOSLanguageCodeFromLua("po"));
		assertEquals("zh", LocaleUitls.getJavaLanguageCodeFromIOS("zh_Hant"));
		assertEquals("zh_Hans", LocaleUitls.getIOSLanguageCodeFromJava("ZH"));
		assertEquals(Locale.JAPAN, LocaleUitls.getLocaleByIOSLanguageCode("ja"));
		assertEquals(Locale.US, LocaleUitls.getLocaleByIOSLanguageCode("xx"));
	}

	@Test
	public void alertViewSendsItsOwnTagOnOk() throws Exception {
		startGame();
		// A second alert with a null message is a new dialog, and the first one stays showing.
		onGl(() -> CommonUtils.showAlertView("Hello", 5));
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		onGl(() -> CommonUtils.showAlertView(null, 9));
		assertTrue(first instanceof CustomAlertDialog && first.isShowing());
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Hello", shadowOf(first).getMessage().toString());
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// idle runs the click handler, and waitGl lets the GL event it queued reach the engine
		// with the first dialog's tag.
		waitGl();
		Engine.Call call = Engine.last("CommonUtils.callLuaOnAlertViewCanceled");
		assertEquals(5, call.args[0]);
		assertTrue(call.thread.startsWith("GLThread"));
		assertFalse(first.isShowing());
	}

	@Test
	public void mailToastsAndIdleTimer() throws Exception {
		startGame();
		assertTrue(CommonUtils.sendMail("p@q.r", "Subj", "Body"));
		// sendMail wraps an ACTION_SEND intent in a chooser.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "p@q.r" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Subj", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));

		// Top toasts sit 20 px below the top; centred ones have no offset.
		int top = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		CommonUtils.showToastTop("a");
		assertToast("a", top, 20);
		CommonUtils.showToastTop(R.string.ok);
		assertToast("OK", top, 20);
		CommonUtils.showToastCenter("b");
		assertToast("b", Gravity.CENTER, 0);
		CommonUtils.showToastCenter(R.string.ok);
		assertToast("OK", Gravity.CENTER, 0);

		// disableIdleTimer(true) holds the latest wake lock and false releases it, once the posted
		// work runs.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		onGl(() -> CommonUtils.disableIdleTimer(true));
		idle();
		assertTrue(lock.isHeld());
		onGl(() -> CommonUtils.disableIdleTimer(false));
		idle();
		assertFalse(lock.isHeld());
	}

	private static void assertToast(String text, int gravity, int y) {
		Toast toast = ShadowToast.getLatestToast();
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		assertEquals(gravity, toast.getGravity());
		assertEquals(y, toast.getYOffset());
	}

	@Test
	public void webViewOverTheGame() throws Exception {
		startGame();
		// Even with no web view open, destroy blocks its caller until the UI thread has run.
		engineWaitsForUi(CommonUtils::destroyWebview);
		onGl(() -> CommonUtils.createWebview("http://127.0.0.1:9/a", 100, 50, 200, 300));
		WebView web = webViews().get(0);
		assertEquals("http://127.0.0.1:9/a", shadowOf(web).getLastLoadedUrl());
		assertPlace(web, 100, 50, 200, 300);

		engineWaitsForUi(() -> CommonUtils.moveWebview(10, 20));
		assertPlace(web, 10, 20, 200, 300);
		engineWaitsForUi(() -> CommonUtils.hideWebview(true));
		assertEquals(View.GONE, web.getVisibility());

		// URLs the page tries to load are passed to the engine on the GL thread.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9/b");
		waitGl();
		Engine.Call call = Engine.last("CommonUtils.callLuaHandleWebViewURL");
		assertEquals("http://127.0.0.1:9/b", call.args[0]);
		assertTrue(call.thread.startsWith("GLThread"));

		// Opening another page replaces the existing web view rather than adding one.
		onGl(() -> CommonUtils.openWebview("http://127.0.0.1:9/c", 0, 0, 10, 10));
		assertEquals(1, webViews().size());
		assertEquals("http://127.0.0.1:9/c", shadowOf(webViews().get(0)).getLastLoadedUrl());
		engineWaitsForUi(CommonUtils::destroyWebview);
		assertTrue(webViews().isEmpty());
	}

	private static void assertPlace(View v, int x, int y, int w, int h) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
		float ws = DeviceInfo.getWidthScale(), hs = DeviceInfo.getHeightScale();
		// Positions and sizes are scaled by the stage scale and truncated, for example x = 100 at
		// a scale of 0.5 gives 50.
		assertEquals((int) (x * ws), lp.leftMargin);
		assertEquals((int) (y * hs), lp.topMargin);
		assertEquals((int) (w * ws), lp.width);
		assertEquals((int) (h * hs), lp.height);
	}

	private List<WebView> webViews() {
		List<WebView> found = new ArrayList<>();
		// Only direct children of the game layout are checked.
		for (int i = 0; i < activity.getGameLayout().getChildCount(); i++) {
			View v = activity.getGameLayout().getChildAt(i);
			if (v instanceof WebView) found.add((WebView) v);
		}
		return found;
	}

	/** The engine's call, which returns only once the UI thread has run its part. */
	private void engineWaitsForUi(Call call) throws InterruptedException {
		Thread engine = startEngineCall(call);
		// The UI thread runs only when this thread idles the looper. So an engine thread still
		// alive after 200 ms proves the call waits; await then idles the looper so the UI part can
		// run.
		engine.join(200);
		assertTrue("returned before the UI thread ran", engine.isAlive());
		assertTrue(await(() -> !engine.isAlive()));
		assertNull(engineFailure);
	}

	/** On the GL thread, as the engine calls. */
	private void onGl(Runnable r) {
		AtomicBoolean done = new AtomicBoolean();
		// done is set only after r returns. If r throws, done stays false and the assertion fails
		// once await's 10 seconds have passed.
		activity.mGLView.queueEvent(() -> {
			r.run();
			done.set(true);
		});
		assertTrue(await(done::get));
	}
}
