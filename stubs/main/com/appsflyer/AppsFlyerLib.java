// Stand-in for AppsFlyer's SDK, as the install-referrer receiver (com.appsflyer.AppsFlyerLib): nothing is sent; the referrer is kept.
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppsFlyerLib extends BroadcastReceiver {
	public static volatile String referrer;

	@Override
	public void onReceive(Context context, Intent intent) {
		referrer = intent.getStringExtra("referrer");
		Log.i("AppsFlyer", "install referrer: " + referrer);
	}
}
