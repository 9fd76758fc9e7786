/*
 * Wraps the Play billing helper to query prices, launch purchases and consume them, and hands the
 * results to native game code through JNI methods. init must run first: it creates the helper and
 * an empty inventory, starts setup and, only once setup succeeds, queries purchases and prices for
 * fifteen known products. A successful purchase is added to the in-memory inventory and sent to
 * native verification on the GL thread. When consumePurchase is later called, a successful consume
 * erases the purchase from the inventory and reports it to the market tracking SDK unless it was
 * marked untracked. Failures stop the native loading indicator.
 */
package com.minelor.spartanwar.utils.store;

import android.content.Intent;
import android.text.TextUtils;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.R;
import com.minelor.spartanwar.google.billing.v3.IabHelper;
import com.minelor.spartanwar.google.billing.v3.IabResult;
import com.minelor.spartanwar.google.billing.v3.Purchase;
import com.minelor.spartanwar.google.billing.v3.data.Inventory;
import com.minelor.spartanwar.google.billing.v3.data.SkuDetails;
import com.minelor.spartanwar.utils.sdk.CommonMarketSDKUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StoreUtils {

	private final static String TAG = "StoreUtils";
	// Used to start activities
	private final static int BASE_REQUEST_CODE = 12345;
	
	private final static long VERIFY_PURCHASE_DELAY = 10 * 1000;
	private final static boolean DEBUG = true;

	private static IabHelper mHelper = null;
	
	/**
	 * Replaced by the query result when the inventory query succeeds; until then it is the empty
	 * one from init, so requestProductData sends nothing.
	 */
	private static Inventory currentInv = null;
	/**
	 * Pre-incremented for each purchase, so every launched flow uses a code above
	 * BASE_REQUEST_CODE, which is how handleActivityResult recognizes it; the first purchase uses
	 * 12346.
	 */
	private static int latestRequestCode = BASE_REQUEST_CODE;
	/**
	 * Order ids that consumePurchase was told not to track; checked only after consumption
	 * succeeds.
	 */
	private static HashSet<String> untrackedOrders = new HashSet<String>();
	// Called when the inventory is returned by the application.
	private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener(){
			public void onQueryInventoryFinished(IabResult result, Inventory inventory){
				if (result.isFailure()){
					// handle error
					DebugUtil.LogErr(TAG, "Failed to query inventory: " + result);
				}else{
					DebugUtil.LogDebug(TAG, "Query inventory was successful.");
					currentInv = inventory;
				}
			}
	};

	// Called when the purchase flow is complete
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase){
			if(DEBUG){
				DebugUtil.LogDebug(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			}
			
			if (result.isFailure()){
				DebugUtil.LogErr(TAG , String.format("Purchase failed, error info: %s", result.getMessage()));
				//We need to hide the progress dialog because the purchase failed.
				GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
		    		public void run() {
		    			stopLoading();
					}
		    	});
			}else if (!verifyDeveloperPayload(purchase)){
				DebugUtil.LogErr(TAG , "Error purchasing: verifyDeveloperPayload failed.");
				return;
			}else{
				// add the purchase to inventory
				currentInv.addPurchase(purchase);
				//show progress dialog now
				GameActivity.gameActivity.showDialog(GameActivity.DIALOG_PAYMENT_PURCHASED);
				// Queued onto the GL renderer thread; the signature is URL-encoded before it
				// reaches native code.
				GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
		    		public void run() {
		    			StoreUtils.verifyGPV3Purchase( purchase.getOrderId(), purchase.getOriginalJson(), URLEncoder.encode(purchase.getSignature()) );
				    }
		    	});
			}

		}
	};

	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
			DebugUtil.LogDebug(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
	    	
	        if (result.isSuccess()) {
	        	DebugUtil.LogDebug(TAG, "Consumption successful. Provisioning.");
	    		//erase the purchase from inventory library
	    		currentInv.erasePurchase(purchase.getOrderId());
	    		if( !untrackedOrders.contains(purchase.getOrderId()) ){
	    			//track the purchase event
	    			trackPurchaseEvent(purchase);
	    		}else{
					DebugUtil.LogDebug(TAG, String.format("order: %s is from test, do not need to be tracked", purchase) );
	    		}
            }else {
            	DebugUtil.LogErr(TAG, "Consumption faild. Error info: " + result.getMessage() );
            }
        }
	};
	
public static void requestProductData(Set<String> productIDs){
		
		// Send products info back to gameplay
		DebugUtil.LogInfo(TAG, "requestProductData: " + productIDs);

		// An empty SKU set means the inventory query has not succeeded yet; in that case nothing
		// is sent back at all.
		if( currentInv.getAllSkuSet().size() > 0 )//Indicates that inventory has been ready
		{
			int priceGot = 0;
			String[] itemIds = new String[productIDs.size()];
			String[] itemPrices = new String[productIDs.size()];
			
			// Known ids are packed from the front, so with three requested ids of which two are
			// known, both arrays keep length 3 and their last slot stays null.
			for (String id : productIDs ) {
				if( currentInv.hasDetails(id) )
				{
					SkuDetails details = currentInv.getSkuDetails(id);
					itemIds[priceGot] = id;
					itemPrices[priceGot] = details.getPrice();
					priceGot++;
					
					DebugUtil.LogInfo(TAG, String.format("itemId: %s, itemPrice: %s", id, details.getPrice()));
				}else{
					DebugUtil.LogErr(TAG, "requestProductData not exist, sku: " + id);
				}
			}
			productDataReceived(itemIds, itemPrices);
		}
	}
	
	public static void buy(final String sku) {
		
		DebugUtil.LogErr(TAG, "buy the item, sku: " + sku );
		// Without billing support the call returns with no callback, so neither a listener nor
		// stopLoading runs.
		if(mHelper.iapSupported() == false){
			return;
		}
		// Launch the purchase flow on the UI thread
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Any exception from launching the flow hides the loading indicator on the GL
					// thread, just as a failed purchase result does.
					mHelper.launchPurchaseFlow(GameActivity.gameActivity, sku, ++latestRequestCode,	mPurchaseFinishedListener);
				} catch (Exception e) {
					//We need to hide the progress dialog because the purchase failed.
					GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			    		public void run() {
			    			stopLoading();
						}
			    	});
					DebugUtil.LogException(TAG, e);
				}
			}
		});
	}

	/**
	 * Grows by 100 ms per consumed order and is not reset here, so successive consumes are posted
	 * at 0, 100, 200 ms and so on.
	 */
	private static long currentDelay = 0;
	
	public static void consumePurchase(final String orderId, boolean needTrackPurchase){
		// Ignored unless the order is in the current inventory, so an id that was already consumed
		// or never loaded does nothing.
		if( !TextUtils.isEmpty(orderId) && currentInv.hasPurchase(orderId) ){
			if(DEBUG){
				DebugUtil.LogDebug(TAG, String.format("consumePurchase: %s, needTrackPurchase: %s", currentInv.getPurchase(orderId), needTrackPurchase) );
			}
			
			if(!needTrackPurchase){
				//Some test items should be consumed but do not need to be tracked
				untrackedOrders.add(orderId);
			}
			try{
				GameActivity.gameHandler.postDelayed(new Runnable() {
					public void run() {
						// The purchase is looked up again when the task runs, so it consumes
						// whatever the inventory holds for that id at that moment.
						mHelper.consumeAsync(currentInv.getPurchase(orderId), mConsumeFinishedListener);
					}
				}, currentDelay);
				
				currentDelay += 100; //adjust the delay between purchases
			}catch(Exception e){
				DebugUtil.LogException(TAG, e);
			}
		}
	}
	
	public static void init(){
		
    	mHelper = new IabHelper(GameActivity.gameActivity);
    	//set up the inventory object
    	currentInv = new Inventory();
    	
    	final String packageName = DeviceInfo.getPackageName();
    	
    	final ArrayList<String> skuArray = new ArrayList<String>();
		// Fifteen product ids, seven pearl packs and eight paywall tiers, each prefixed with the
		// package name; the same list is queried for details once setup succeeds.
		skuArray.add( packageName + ".10.pearl");
		skuArray.add( packageName + ".50.pearl");
		skuArray.add( packageName + ".100.pearl");
		skuArray.add( packageName + ".240.pearl");
		skuArray.add( packageName + ".375.pearl");
		skuArray.add( packageName + ".665.pearl");
		skuArray.add( packageName + ".1600.pearl");
		
		skuArray.add(packageName + ".paywall.0.99");
		skuArray.add(packageName + ".paywall.1.99");
		skuArray.add(packageName + ".paywall.4.99");
		skuArray.add(packageName + ".paywall.9.99");
		skuArray.add(packageName + ".paywall.19.99");
		skuArray.add(packageName + ".paywall.29.99");
		skuArray.add(packageName + ".paywall.49.99");
		skuArray.add(packageName + ".paywall.99.99");
		
		// Setup runs asynchronously and initJNI below is called without waiting for it, so the
		// inventory may still be empty when native code first asks for prices.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
			public void onIabSetupFinished(IabResult result){
				if (!result.isSuccess()){
					DebugUtil.LogErr(TAG, "Problem setting up in-app billing: " + result);
					return;
				}else{
					// Query the inventory, including details of the known products, asynchronously
					mHelper.queryInventoryAsync(true, skuArray, mGotInventoryListener);
				}
			}
		});
		
		initJNI();
	}
	
	public static void startVerifyUnfinishedOrders(){
		// Holds purchases reported by the inventory query or added by a successful flow that no
		// consume has yet erased.
		final List<Purchase> unverifiedPurchases = currentInv.getAllPurchases();
		if(DEBUG){
			DebugUtil.LogInfo(TAG, String.format("Got unverified purchases size: %d, content: %s", unverifiedPurchases.size(), unverifiedPurchases ));
		}
		
		if( unverifiedPurchases.size() > 0 ){
			// Verification is posted ten seconds later, and each purchase is queued separately on
			// the GL thread.
			GameActivity.gameHandler.postDelayed(new Runnable() {
				public void run() {
					for(final Purchase purchase: unverifiedPurchases){
						if(verifyDeveloperPayload(purchase)){
							GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
					    		public void run() {
					    			StoreUtils.verifyGPV3Purchase( purchase.getOrderId(), purchase.getOriginalJson(), URLEncoder.encode(purchase.getSignature()));
							    }
					    	});
						}
					}
				}
			}, VERIFY_PURCHASE_DELAY);
		}
	}

	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		boolean handled = false; 
		// Codes at or below BASE_REQUEST_CODE belong to other activities and are left to the
		// caller, which learns this from the false return.
		if(requestCode > BASE_REQUEST_CODE){
			mHelper.handleActivityResult(requestCode, resultCode, data);
			handled = true;
		}
		return handled;
	}
	
	public static void purge(){
		if(mHelper != null){
			mHelper.dispose();
		}
		// Drops every reference, including the listeners, before the native side is released on
		// the GL thread.
		mHelper = null;
		currentInv = null;
		untrackedOrders = null;
		mPurchaseFinishedListener = null;
		mGotInventoryListener = null;
		mConsumeFinishedListener = null;

		GameActivity.gameActivity.mGLView.queueEvent(new Runnable(){
    		public void run() {
    			releaseJNI();
			}
    	});
	}
	
	private static boolean verifyDeveloperPayload(Purchase p){
		boolean result = true;
		return result;
	}
	
	private static String getProductPriceInUSD(String productId){
		String price = "Price not defined";
		try{
			// Java field names cannot contain dots, so a SKU such as pkg.10.pearl is looked up as
			// the string resource pkg_10_pearl; a missing field throws, is logged and leaves the
			// placeholder text.
			Field strField = R.string.class.getField(productId.replace(".", "_"));
	    	if(strField != null){
	    		price = GameActivity.gameActivity.getString(strField.getInt(null));
	    	}
    	} catch (Exception e){
    		DebugUtil.LogException(TAG, e);
    	}
		if( DEBUG )
		{
			DebugUtil.LogDebug(TAG, String.format("getProductPrice, productId: %s, price: %s", productId, price));
		}
		return price;
	}
	
	private static void trackPurchaseEvent(Purchase googlePurchase){
        if (googlePurchase != null){
        	try{
	    		CommonMarketSDKUtils.trackGooglePurchase(googlePurchase, currentInv.getSkuDetails(googlePurchase.getSku()));
	
	            //track the purchase with its price in USD
	    		String usdprice = getProductPriceInUSD(googlePurchase.getSku());
	            // substring(1) drops the first character of the price text, so a resource value of
	            // "$0.99" reports 0.99; the placeholder text fails to parse, and that exception is
	            // only logged, after the SDK call above has already run.
	            CommonMarketSDKUtils.trackPurchase(googlePurchase.getSku(), Float.parseFloat(usdprice.substring(1)), "USD");
        	} catch (Exception e) {
        		DebugUtil.LogException(TAG, e);
        	}
        }
	}
	
	private static native void initJNI();
	private static native void productDataReceived(String[] itemId, String[] itemPrice);
	private static native void specialProductDataReceived(String[] itemId, String[] itemPrice);
	private static native void verifyGPV3Purchase(String orderId, String originalJson, String encodedSignature);
	private static native void releaseJNI();
	private static native void stopLoading();
	
}
