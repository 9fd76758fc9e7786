// Stand-in for Google's AdWords conversion tracking SDK (com.google.ads.conversiontracking): nothing is sent; each
// remarketing report is kept and logged.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdWordsRemarketingReporter {
	private static final String TAG = "AdWordsRemarketing";
	/** Each report's parameters, with its conversion id under "conversion_id". */
	public static final List<Map<String, Object>> reports = new CopyOnWriteArrayList<Map<String, Object>>();

	public static void reportWithConversionId(Context context, String conversionId, Map<String, Object> params) {
		Map<String, Object> report = new HashMap<String, Object>(params);
		report.put("conversion_id", conversionId);
		reports.add(report);
		Log.i(TAG, "report " + report);
	}
}
