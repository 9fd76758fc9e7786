/*
 * Sends Google AdWords remarketing records from the game activity and starts native setup through
 * JNI. init only calls the native initJNI, so its library must be loaded first or the call throws
 * UnsatisfiedLinkError.
 */
package com.minelor.spartanwar.thirdparty.adwords;

import android.content.Context;

import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.util.HashMap;

public class AdwordsUtils {

    private static final String TAG = "AdwordsUtils";

    private static final String ADWORDS_ID = "";

    public static void init(Context context) {
        initJNI();

    }

    public static void sendRemarketRecord(String action_type, String product_id) {
        // Only action_type and product_id vary by caller; category is always game and value always
        // the string zero, reported under a fixed conversion id.
        HashMap<String, Object> remarketingParams = new HashMap<String, Object>();
        remarketingParams.put("action_type", action_type);
        remarketingParams.put("product_category", "game");
        remarketingParams.put("product_id", product_id);
        remarketingParams.put("value", "0");
        AdWordsRemarketingReporter.reportWithConversionId(GameActivity.gameActivity,
                "YOUR_CONVERSION_ID", remarketingParams);
        DebugUtil.LogErr(TAG, "adwords sendRemarketRecord");
    }

    private static native void initJNI();

    private static native void releaseJNI();
}
