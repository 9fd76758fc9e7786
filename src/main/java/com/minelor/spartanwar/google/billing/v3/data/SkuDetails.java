package com.minelor.spartanwar.google.billing.v3.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play reports them (one entry of DETAILS_LIST).
 */
public class SkuDetails {

	private final String mSku;
	private final String mPrice;
	private final String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
		mJson = jsonSkuDetails;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	@Override
	public String toString() {
		return "SkuDetails: " + mJson;
	}
}
