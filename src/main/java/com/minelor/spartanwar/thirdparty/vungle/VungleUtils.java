/*
 * Connects the Vungle video ad SDK to native game code. init sets up the native side, starts the
 * shared VunglePub instance and registers one listener; the other static methods forward lifecycle
 * events and ad requests to that instance. Two listener callbacks matter to the game, a fully
 * watched video and a change in whether an ad can be played. They are not handled here but queued
 * on the game's GL view, which then calls the matching native method.
 */
package com.minelor.spartanwar.thirdparty.vungle;

import android.content.Context;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

public class VungleUtils {
    private static final String TAG = "VungleUtils";
    private static final String VUNGLE_ID = "YOUR_VUNGLE_APP_ID";

    static final VunglePub vunglePub = VunglePub.getInstance();

    private static final EventListener vungleListener = new EventListener() {
        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
            // Partial views are ignored, so the native side hears only of videos watched to the
            // end.
            if (isCompletedView) {

                // The native call is handed to mGLView.queueEvent, so it runs there rather than on
                // the thread that delivered the SDK callback.
                GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        DebugUtil.LogErr(TAG, "vungle onPlayAdEnd");
                        onPlayAdEnd();
                    }
                });
            }
        }

        @Override
        public void onAdStart() {
        }

        @Override
        public void onAdEnd(boolean wasCallToActionClicked) {
        }

        @Override
        public void onAdUnavailable(String reason) {
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
            // Copied into a final local so the anonymous Runnable can capture it.
            final boolean  isPlayable = isAdPlayable ;
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    DebugUtil.LogErr(TAG, "vungle onPlayableChanged");
                    onPlayableChanged(isPlayable);
                }
            });
        }
    };

    /**
     * initJNI runs first, so the native side is set up before the listener is registered and can
     * forward callbacks to it.
     */
    public static void init(Context context) {
        initJNI();
        vunglePub.init(context, VUNGLE_ID);
        vunglePub.setEventListeners(vungleListener);

        DebugUtil.LogErr(TAG, "vungle init");
    }

    public static void purge() {
    }

    public static void onResume() {
        vunglePub.onResume();
    }

    public static void onPause() {
        vunglePub.onPause();
    }

    /**
     * Only detaches the listener, so later SDK events no longer reach native code.
     */
    public static void onDestroy() {
        vunglePub.clearEventListeners();
    }

    public static void playVungleAd() {
        DebugUtil.LogErr(TAG, "vungle play ad");
        vunglePub.playAd();
    }

    public static boolean isAdPlayable() {
        DebugUtil.LogErr(TAG, "isAdPlayable");
        return vunglePub.isAdPlayable();
    }


    private static native void initJNI();

    private static native void releaseJNI();

    private static native void onVungleVideoView();

    private static native void onPlayAdEnd();

    private static native void onPlayableChanged(boolean isAdPlayable);


}
