package com.minelor.spartanwar.google.billing.v3.data;

import com.minelor.spartanwar.google.billing.v3.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the store knows: product details by SKU and owned purchases by order id.
 */
public class Inventory {

	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public synchronized boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	public synchronized SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public synchronized Set<String> getAllSkuSet() {
		return mSkuMap.keySet();
	}

	public synchronized void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	public synchronized boolean hasPurchase(String orderId) {
		return mPurchaseMap.containsKey(orderId);
	}

	public synchronized Purchase getPurchase(String orderId) {
		return mPurchaseMap.get(orderId);
	}

	public synchronized List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public synchronized void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getOrderId(), p);
	}

	public synchronized void erasePurchase(String orderId) {
		mPurchaseMap.remove(orderId);
	}
}
