// Stand-in for Google Play's billing service (the Play Store's part, bound by the host): it answers unpaid.
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ERROR = 6, ITEM_NOT_OWNED = 8;
	private static BillingServiceStandIn current;

	private final Map<String, String> prices = new HashMap<String, String>();
	// purchase token -> {purchase JSON, signature}
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

	public static void register() {
		register(new BillingServiceStandIn());
	}

	public static void register(BillingServiceStandIn service) {
		current = service;
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
	}

	public static void setPrice(String sku, String price) {
		synchronized (current) {
			current.prices.put(sku, price);
		}
	}

	/** The buyer closes the buy screen that the activity started last; the result goes back to that activity. */
	public static void finishBuy(Activity activity) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		String[] paid = current.pay(screen.getStringExtra("sku"));
		Intent data = new Intent();
		if (paid != null && current.own(paid)) {
			data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", paid[0]).putExtra("INAPP_DATA_SIGNATURE", paid[1]);
		} else {
			data.putExtra("RESPONSE_CODE", USER_CANCELED);
		}
		shadowOf(activity).internalCallDispatchActivityResult(null, request.requestCode,
				paid != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
	}

	/** What the buyer pays for sku: {purchase JSON, signature}, or null. Nobody pays here. */
	protected String[] pay(String sku) {
		return null;
	}

	/** Records a purchase {JSON, signature} as owned, under its purchase token. */
	protected synchronized boolean own(String[] purchase) {
		try {
			owned.put(new JSONObject(purchase[0]).getString("purchaseToken"), purchase);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" at API 3 or higher answers OK here, and packageName is ignored; Play also
		// answers OK for "subs" where subscriptions are available.
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (prices.containsKey(sku)) {
					// Each detail carries only productId, type and price; Play's details also hold
					// title, description, price_amount_micros and price_currency_code.
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", prices.get(sku)).toString());
				}
			}
		} catch (JSONException e) {
			answer.putInt("RESPONSE_CODE", ERROR);
			return answer;
		}
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		// Ownership is not checked: Play answers ITEM_ALREADY_OWNED (7) for an owned item that has
		// not been consumed, while this stub hands out another buy intent.
		if (!prices.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
			return answer;
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		answer.putInt("RESPONSE_CODE", OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Every owned purchase comes back in one answer, whatever the type or continuationToken;
		// Play pages long lists through INAPP_CONTINUATION_TOKEN.
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] p : owned.values()) {
			try {
				skus.add(new JSONObject(p[0]).getString("productId"));
			} catch (JSONException e) {
				continue;
			}
			data.add(p[0]);
			signatures.add(p[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}
}
