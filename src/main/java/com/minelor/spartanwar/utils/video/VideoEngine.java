package com.minelor.spartanwar.utils.video;

import com.minelor.spartanwar.GameActivity;

/**
 * The engine's video side. Nothing in this version plays a video, so the Java side only registers
 * and releases the native part and follows the activity's life cycle.
 */
public class VideoEngine {
    public static void init() {
        initJNI();
    }

    public static void pause() {
        // No video plays in this version, so there is nothing to pause.
    }

    public static void resume() {
        // Nothing was paused.
    }

    public static void purge() {
        GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseJNI();
            }
        });
    }

    private static native void initJNI();

    private static native void releaseJNI();
}
