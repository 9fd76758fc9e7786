/*
 * Collects string key-value parameters for one analytics event and logs them through FlurryAgent
 * on the game activity's UI thread.
 */
package com.minelor.spartanwar.flurry;

import com.flurry.android.FlurryAgent;
import com.minelor.spartanwar.GameActivity;

import java.util.HashMap;

public class FlurryEvent {
    private final static String TAG = "FlurryEvent";
    private final static boolean DEBUG = false;
    private HashMap<String, String> args = null;

    public FlurryEvent() {
        args = new HashMap<String, String>();
    }

    public void addEvent(String strId, String strVal) {
        args.put(strId, strVal);
    }

    /**
     * The runnable reads the shared map only when it runs, so entries added before then are sent
     * as well; GameActivity.gameActivity must be set.
     */
    public void sendEvent(final String eventId) {
        GameActivity.gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryAgent.logEvent(eventId, args);
            }
        });
    }
}
