/*
 * Tests StoreUtils and PollingUtils against BillingServiceStandIn, checking what reaches the
 * Engine call log, the inventory held in StoreUtils.currentInv (read by reflection), Flurry events
 * and the orders database. Most tests register a billing service, load prices with givePrices,
 * then call startGame. Register must come first because prices are stored on the registered
 * instance. The base BillingServiceStandIn never pays, so its buys come back canceled. PaidStore
 * pays for every SKU, and owns lets a test start with purchases already held. The tests then read
 * results through Engine.count and Engine.last.
 */
package com.minelor.spartanwar.utils.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.flurry.android.FlurryAgent;
import com.minelor.spartanwar.GameTestBase;
import com.minelor.spartanwar.R;
import com.minelor.spartanwar.google.billing.v3.Purchase;
import com.minelor.spartanwar.google.billing.v3.data.Inventory;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.db.DBUtils;
import com.minelor.stubs.engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StoreTest extends GameTestBase {

	/**
	 * The SKU bought in most tests; consumeErasesAndTracksUnlessTestOrder expects its resource
	 * price to be "$0.99".
	 */
	private static final String PEARLS = "com.minelor.spartanwar.10.pearl";

	/** The buyer pays: only here, among the tests. */
	static class PaidStore extends BillingServiceStandIn {
		/**
		 * Numbers each paid purchase so order ids and tokens differ: the first is GPA.1234-1 with
		 * token1, the second GPA.1234-2 with token2. The service keys owned purchases by token, so
		 * a repeated token would overwrite an earlier purchase.
		 */
		private int orders;

		@Override
		protected String[] pay(String sku) {
			String json = "{\"orderId\":\"GPA.1234-" + (++orders) + "\",\"packageName\":\"com.minelor.spartanwar\",\"productId\":\""
					+ sku + "\",\"purchaseState\":0,\"purchaseToken\":\"token" + orders + "\"}";
			try {
				// The signature is the Base64 SHA-256 digest of the JSON, so each purchase gets a
				// distinct, repeatable value; NO_WRAP keeps it on one line.
				byte[] sig = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
				return new String[] { json, Base64.encodeToString(sig, Base64.NO_WRAP) };
			} catch (Exception e) {
				// Java guarantees UTF-8 and SHA-256, so any failure here is turned into a failed
				// test.
				throw new AssertionError(e);
			}
		}

		/**
		 * Puts a purchase straight into the service's owned set without the buy screen and returns
		 * it as a Purchase built from the same JSON and signature.
		 */
		Purchase owns(String sku) throws Exception {
			String[] p = pay(sku);
			own(p);
			return new Purchase(p[0], p[1]);
		}

		/**
		 * The number of purchases the service still holds, read from its getPurchases answer.
		 */
		int owned() {
			return getPurchases(3, "com.minelor.spartanwar", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
		}
	}

	@After
	public void endPolling() {
		// getAllStackTraces lists every live thread, so this catches polling threads started by
		// any earlier step of the test.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("PollingPaymentResult")) {
				t.interrupt();
			}
		}
	}

	/** The USD price strings of the resources, by SKU: the prices Play is given. */
	private static Map<String, String> givePrices() throws Exception {
		Map<String, String> prices = new HashMap<String, String>();
		for (Field f : R.string.class.getFields()) {
			// Each string resource with this prefix becomes a SKU by turning every underscore into
			// a dot; com_minelor_spartanwar_10_pearl, for example, gives PEARLS. getInt(null)
			// reads the static resource id.
			if (f.getName().startsWith("com_minelor_spartanwar_")) {
				prices.put(f.getName().replace('_', '.'), RuntimeEnvironment.getApplication().getString(f.getInt(null)));
			}
		}
		for (Map.Entry<String, String> e : prices.entrySet()) {
			// Prices go to whichever service is registered at this moment.
			BillingServiceStandIn.setPrice(e.getKey(), e.getValue());
		}
		return prices;
	}

	/** The engine asks for prices until the inventory is in. */
	private void awaitInventory(Set<String> ids) {
		// The condition re-sends the request each time it is checked, and it holds once the engine
		// has recorded productDataReceived at least once.
		assertTrue(await(() -> {
			StoreUtils.requestProductData(ids);
			return Engine.count("StoreUtils.productDataReceived") > 0;
		}));
	}

	private static Inventory inventory() {
		return ReflectionHelpers.getStaticField(StoreUtils.class, "currentInv");
	}

	private void verifySent(Purchase p) throws Exception {
		Object[] args = Engine.last("StoreUtils.verifyGPV3Purchase").args;
		// The last verification sent must carry the order id, the raw JSON and the signature
		// URL-encoded as UTF-8, so '+' arrives as %2B and '=' as %3D.
		assertEquals(p.getOrderId(), args[0]);
		assertEquals(p.getOriginalJson(), args[1]);
		assertEquals(URLEncoder.encode(p.getSignature(), "UTF-8"), args[2]);
	}

	@Test
	public void startQueriesTheInventoryAndSendsPricesToTheEngine() throws Exception {
		Map<String, String> prices = givePrices();
		// 15 is the number of matching string resources, so adding a priced product changes this
		// count.
		assertEquals(15, prices.size());
		startGame();
		awaitInventory(prices.keySet());
		Object[] args = Engine.last("StoreUtils.productDataReceived").args;
		String[] ids = (String[]) args[0], sent = (String[]) args[1];
		assertEquals(15, ids.length);
		// The ids and prices arrive as parallel arrays: index i pairs a SKU with the price Play
		// was given for it.
		for (int i = 0; i < ids.length; i++) {
			assertEquals(prices.get(ids[i]), sent[i]);
		}
	}

	@Test
	public void unpaidBuyEndsInStopLoading() throws Exception {
		givePrices();
		startGame();
		idle();
		// An unpriced SKU makes getBuyIntent answer ITEM_UNAVAILABLE, so no buy screen starts and
		// the engine gets its first stopLoading.
		StoreUtils.buy("com.minelor.spartanwar.unknown");
		waitGl();
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertEquals(1, Engine.count("StoreUtils.stopLoading"));
		// PEARLS is priced, so a buy screen starts, but pay returns null and finishBuy reports a
		// cancel; the stopLoading count of 2 is cumulative.
		StoreUtils.buy(PEARLS);
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		BillingServiceStandIn.finishBuy(activity);
		waitGl();
		assertEquals(2, Engine.count("StoreUtils.stopLoading"));
		assertNull(Engine.last("StoreUtils.verifyGPV3Purchase"));
		assertTrue(inventory().getAllPurchases().isEmpty());
	}

	@Test
	public void withoutTheBillingServiceNothingIsSoldOrPriced() throws Exception {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// The bind intent that register maps to the service is mapped here to a null component and
		// a null service. The test then expects neither a buy screen nor product data.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, null, null);
		givePrices();
		startGame();
		idle();
		StoreUtils.buy(PEARLS);
		StoreUtils.requestProductData(Collections.singleton(PEARLS));
		idle();
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertEquals(0, Engine.count("StoreUtils.productDataReceived"));
	}

	@Test
	public void paidBuyReachesInventoryDialogAndVerification() throws Exception {
		// Registered before givePrices, because prices are stored on the registered instance.
		BillingServiceStandIn.register(new PaidStore());
		givePrices();
		startGame();
		idle();
		StoreUtils.buy(PEARLS);
		BillingServiceStandIn.finishBuy(activity);
		waitGl();
		Purchase bought = inventory().getAllPurchases().get(0);
		assertEquals(PEARLS, bought.getSku());
		verifySent(bought);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.dialog_msg_payment_purchased), shadowOf(dialog).getMessage().toString());
		// A paid buy shows the purchased dialog instead of calling stopLoading.
		assertEquals(0, Engine.count("StoreUtils.stopLoading"));
	}

	@Test
	public void consumeErasesAndTracksUnlessTestOrder() throws Exception {
		PaidStore store = new PaidStore();
		BillingServiceStandIn.register(store);
		// Both purchases are owned before the game starts, and they get the distinct tokens token1
		// and token2.
		Purchase tracked = store.owns(PEARLS), untracked = store.owns("com.minelor.spartanwar.paywall.1.99");
		givePrices();
		startGame();
		awaitInventory(Collections.singleton(PEARLS));
		// Only PEARLS was requested, yet both owned purchases appear in the inventory.
		assertEquals(2, inventory().getAllPurchases().size());
		// An unknown order id has nothing to consume; the event counts below show that it adds no
		// event.
		StoreUtils.consumePurchase("GPA.unknown", true);
		// With true, consuming the purchase is expected to log exactly one google_purchase event
		// and one purchase event; the false call below adds none.
		StoreUtils.consumePurchase(tracked.getOrderId(), true);
		StoreUtils.consumePurchase(untracked.getOrderId(), false);
		idleFor(100);
		assertTrue(await(() -> inventory().getAllPurchases().isEmpty()));
		assertEquals(0, store.owned());
		assertEquals(1, Collections.frequency(FlurryAgent.eventIds, "google_purchase"));
		assertEquals(1, Collections.frequency(FlurryAgent.eventIds, "purchase"));
		Map<String, String> google = FlurryAgent.eventParams.get(FlurryAgent.eventIds.indexOf("google_purchase"));
		assertEquals(tracked.getOrderId(), google.get("order_id"));
		// google_purchase carries the price string as Play gave it, while the purchase event
		// expects the same amount without '$' and with currency USD.
		assertEquals("$0.99", google.get("price"));
		Map<String, String> usd = FlurryAgent.eventParams.get(FlurryAgent.eventIds.indexOf("purchase"));
		assertEquals(PEARLS, usd.get("sku"));
		assertEquals("0.99", usd.get("price"));
		assertEquals("USD", usd.get("currency"));
	}

	@Test
	public void ownedPurchasesAreVerifiedAfterLoading() throws Exception {
		PaidStore store = new PaidStore();
		BillingServiceStandIn.register(store);
		Purchase owned = store.owns(PEARLS);
		givePrices();
		startGame();
		awaitInventory(Collections.singleton(PEARLS));
		CommonUtils.onGameLoadingFinished();
		// Idling 9999 and then 1 more pins the verification of owned purchases at exactly 10000 of
		// idleFor's units after loading finishes.
		idleFor(9999);
		waitGl();
		assertNull(Engine.last("StoreUtils.verifyGPV3Purchase"));
		idleFor(1);
		waitGl();
		verifySent(owned);
	}

	private void putOrder(String orderId, int closed) {
		// The DBUtils call comes before orders.db is opened, and its result is discarded. The raw
		// insert that follows assumes a table orders with columns order_id and closed, where 0
		// means open.
		DBUtils.getAllUserUnclosedOrder();
		SQLiteDatabase db = activity.openOrCreateDatabase("orders.db", 0, null);
		db.execSQL("INSERT INTO orders (order_id, closed) VALUES (?, ?)", new Object[] { orderId, closed });
		db.close();
	}

	private static Set<String> polled() {
		// The set stays null until polling of unclosed orders begins, as
		// unclosedOrdersFromTheDatabaseArePolled asserts.
		return ReflectionHelpers.getStaticField(PollingUtils.class, "unfinishedOrders");
	}

	@Test
	public void pollingEndsWhenTheOrderIsFinished() {
		startGame();
		putOrder("o1", 0);
		PollingUtils.startPollingForPayingResult(new OrderInfo("o1"));
		assertTrue(polled().contains("o1"));
		// Finishing removes the order from the polled set and closes it in the database.
		PollingUtils.finishOrder("o1", true);
		assertFalse(polled().contains("o1"));
		assertTrue(DBUtils.getAllUserUnclosedOrder().isEmpty());
	}

	@Test
	public void unclosedOrdersFromTheDatabaseArePolled() {
		startGame();
		putOrder("open", 0);
		putOrder("closed", 1);
		PollingUtils.startPollingResultForUnclosedOrder();
		// Nothing is polled before the 10000 mark; after it only "open" is polled, because the row
		// with closed set to 1 is left out.
		idleFor(9999);
		assertNull(polled());
		idleFor(1);
		assertEquals(Collections.singleton("open"), polled());
	}
}
