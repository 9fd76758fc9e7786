/*
 * Holds fixed strings for the Alipay integration: partner id, seller account, server endpoint and
 * plugin file name.
 */
package com.minelor.spartanwar.thirdparty.alipay;

public class Constant {
	
	public static final String PARTNER = "YOUR_ALIPAY_PARTNER_ID";		
	public static final String SELLER = "payments@seller.example";			
	
	public static final String server_url = "https://msp.alipay.com/x.htm";
	
	 public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin.apk";
}
