/*
 * Tests the glue between the game and the ad and tracking SDK classes: calls made on the GL thread
 * through CommonUtils, VungleUtils, AdwordsUtils and FlurryEvent must reach the SDK, and SDK
 * callbacks must come back to the engine on the GL thread, as Engine records them. onGl runs work
 * on the game's GL thread and waits, while idle and idleFor run posted main-thread work. It also
 * checks that Back closes a shown ad before the engine sees it, lifecycle hooks, and delivery of
 * the install referrer broadcast.
 */
package com.minelor.spartanwar.utils.sdk;

import static org.junit.Assert.*;

import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.inmobi.commons.analytics.androidsdk.IMAdTrackerReceiver;
import com.kochava.android.tracker.ReferralCapture;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.GameTestBase;
import com.minelor.spartanwar.flurry.FlurryEvent;
import com.minelor.spartanwar.thirdparty.adwords.AdwordsUtils;
import com.minelor.spartanwar.thirdparty.vungle.VungleUtils;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.stubs.engine.Engine;
import com.mobileapptracker.Tracker;
import com.tapjoy.TapjoyConnect;
import com.vungle.publisher.VunglePub;

import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class MarketSdkTest extends GameTestBase {

	/**
	 * Queues on the GL view's thread and blocks until it has run; main-thread work it posts still
	 * needs idle().
	 */
	private void onGl(Runnable r) throws Exception {
		activity.mGLView.queueEvent(r);
		waitGl();
	}

	/** The SDK instance VungleUtils took when its class was (re)initialised. */
	private static VunglePub vungle() {
		// Read by reflection from VungleUtils' static vunglePub field.
		return ReflectionHelpers.getStaticField(VungleUtils.class, "vunglePub");
	}

	/**
	 * Checks the exact call count and that the latest call ran on a thread named GLThread.
	 */
	private static void assertOnGl(String name, int count) {
		assertEquals(name, count, Engine.count(name));
		assertTrue(Engine.last(name).thread.startsWith("GLThread"));
	}

	@Test
	public void backClosesShowingChartboostAdBeforeEngine() throws Exception {
		startGame();
		Chartboost cb = Chartboost.sharedChartboost();
		// An empty location shows the Default interstitial, and Back closes it without calling the
		// engine's back handler.
		onGl(() -> CommonUtils.showInterstitial(""));
		assertEquals("interstitial Default", cb.getShowing());
		activity.onBackPressed();
		assertNull(cb.getShowing());
		assertEquals(0, Engine.count("CommonUtils.callLuaOnBackPressed"));

		onGl(() -> CommonUtils.showInterstitial("level_up"));
		assertEquals("interstitial level_up", cb.getShowing());
		// Back closes the level_up interstitial and then the more-apps view; only the fourth Back,
		// with nothing showing, reaches the engine.
		activity.onBackPressed();
		onGl(CommonUtils::showMoreApps);
		assertEquals("more apps", cb.getShowing());
		activity.onBackPressed();
		assertNull(cb.getShowing());
		assertEquals(0, Engine.count("CommonUtils.callLuaOnBackPressed"));

		activity.onBackPressed();
		assertEquals(1, Engine.count("CommonUtils.callLuaOnBackPressed"));
	}

	@Test
	public void tapjoyOfferwallReportsCloseAndEarnedPointsOnGlThread() throws Exception {
		startGame();
		assertTrue(CommonMarketSDKUtils.isConnectedToTapjoy());
		onGl(() -> CommonUtils.showTapjoyOfferwall("user42"));
		TapjoyConnect tj = TapjoyConnect.getTapjoyConnectInstance();
		assertEquals("user42", tj.getUserID());
		// The offerwall is shown through the main looper, so it appears only after idle.
		assertFalse(tj.isOffersShowing());
		idle();
		assertTrue(tj.isOffersShowing());

		// Earning points and closing the offerwall each give one earned callback on the GL thread,
		// so the count reaches 2.
		tj.earnPoints(5);
		waitGl();
		assertOnGl("CommonUtils.callTapjoyEarnedCallback", 1);
		tj.closeOffers();
		waitGl();
		assertOnGl("CommonUtils.callTapjoyEarnedCallback", 2);
	}

	@Test
	public void tapjoyOfferwallNeedsConnection() throws Exception {
		// Without startGame there is no connection, so the call must not leave this user on any
		// instance.
		CommonUtils.showTapjoyOfferwall("nobody");
		TapjoyConnect tj = TapjoyConnect.getTapjoyConnectInstance();
		assertTrue(tj == null || !"nobody".equals(tj.getUserID()));
	}

	@Test
	public void vungleCompletedViewReachesEngine() throws Exception {
		startGame();
		// Starting the game initialises VungleUtils' JNI side once and leaves an ad playable.
		assertEquals(1, Engine.count("VungleUtils.initJNI"));
		assertTrue(VungleUtils.isAdPlayable());
		onGl(VungleUtils::playVungleAd);
		// Idling for the full ad length completes the view and gives one onPlayAdEnd.
		idleFor(VunglePub.AD_MILLIS);
		waitGl();
		assertOnGl("VungleUtils.onPlayAdEnd", 1);
	}

	@Test
	public void vungleViewClosedEarlyDoesNotReachEngine() throws Exception {
		startGame();
		onGl(VungleUtils::playVungleAd);
		// Closing after 1000 ms, before the ad ends, gives no end callback.
		idleFor(1000);
		vungle().closeAd();
		waitGl();
		assertEquals(0, Engine.count("VungleUtils.onPlayAdEnd"));
	}

	@Test
	public void vunglePlayableChangeAndLifeCycle() throws Exception {
		startGame();
		VunglePub vp = vungle();
		assertTrue(vp.isResumed());
		// A playable change reaches the engine with its new value on the GL thread, and
		// isAdPlayable follows it.
		vp.setAdPlayable(false);
		waitGl();
		assertOnGl("VungleUtils.onPlayableChanged", 1);
		assertEquals(false, Engine.last("VungleUtils.onPlayableChanged").args[0]);
		assertFalse(VungleUtils.isAdPlayable());

		// Pause clears the resumed state, and stop plus destroy leaves no event listeners
		// registered.
		controller.pause();
		assertFalse(vp.isResumed());
		controller.stop().destroy();
		assertEquals(0, vp.getEventListenerCount());
	}

	@Test
	public void adwordsRemarketRecord() throws Exception {
		startGame();
		assertEquals(1, Engine.count("AdwordsUtils.initJNI"));
		// The latest report carries the action and product, a fixed game category and a value of
		// "0".
		AdwordsUtils.sendRemarketRecord("purchase", "gem_pack_1");
		Map<String, Object> r = AdWordsRemarketingReporter.reports.get(AdWordsRemarketingReporter.reports.size() - 1);
		assertEquals("purchase", r.get("action_type"));
		assertEquals("gem_pack_1", r.get("product_id"));
		assertEquals("game", r.get("product_category"));
		assertEquals("0", r.get("value"));
	}

	@Test
	public void flurryEventsErrorsAndSession() throws Exception {
		startGame();
		assertTrue(FlurryAgent.isSessionActive());
		int events = FlurryAgent.eventIds.size();
		FlurryEvent e = new FlurryEvent();
		e.addEvent("level", "3");
		e.addEvent("hero", "leonidas");
		// The event is logged through the main looper, so it appears only after idle, together
		// with its parameters.
		onGl(() -> e.sendEvent("level_up"));
		assertEquals(events, FlurryAgent.eventIds.size());
		idle();
		assertEquals("level_up", FlurryAgent.eventIds.get(events));
		Map<String, String> p = FlurryAgent.eventParams.get(events);
		assertEquals("3", p.get("level"));
		assertEquals("leonidas", p.get("hero"));

		// The three parts are joined as "first: second (third)".
		onGl(() -> CommonUtils.addFlurryError("lua", "attempt to index nil", "LuaError"));
		idle();
		assertEquals("lua: attempt to index nil (LuaError)",
				FlurryAgent.errors.get(FlurryAgent.errors.size() - 1));

		// Stopping the activity ends the Flurry session the game started.
		controller.pause().stop();
		assertFalse(FlurryAgent.isSessionActive());
	}

	private void sendReferrer(String referrer) {
		Intent i = new Intent("com.android.vending.INSTALL_REFERRER");
		// The explicit package limits delivery to the game's own receivers.
		i.setPackage(GameActivity.class.getPackage().getName());
		i.putExtra("referrer", referrer);
		org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(i);
		idle();
	}

	@Test
	public void installReferrerReachesAllTrackersEvenIfOneThrows() throws Exception {
		// Tracker gets the URL-decoded referrer, while IMAdTrackerReceiver, ReferralCapture and
		// AppsFlyerLib get the raw string.
		sendReferrer("utm_source%3Dads%26utm_medium%3Dbanner");
		assertEquals("utm_source=ads&utm_medium=banner", Tracker.referrer);
		assertEquals("utm_source%3Dads%26utm_medium%3Dbanner", IMAdTrackerReceiver.referrer);
		assertEquals("utm_source%3Dads%26utm_medium%3Dbanner", ReferralCapture.referrer);
		assertEquals("utm_source%3Dads%26utm_medium%3Dbanner", AppsFlyerLib.referrer);

		// A malformed escape leaves Tracker with its previous value, yet the other three still get
		// the new string, so one failing tracker does not stop the rest.
		sendReferrer("utm_source%zz");
		assertEquals("utm_source=ads&utm_medium=banner", Tracker.referrer);
		assertEquals("utm_source%zz", IMAdTrackerReceiver.referrer);
		assertEquals("utm_source%zz", ReferralCapture.referrer);
		assertEquals("utm_source%zz", AppsFlyerLib.referrer);
	}
}
