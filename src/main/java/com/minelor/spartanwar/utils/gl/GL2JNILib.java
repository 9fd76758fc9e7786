package com.minelor.spartanwar.utils.gl;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.minelor.spartanwar.GameActivity;

/**
 * The bridge to the engine's renderer: the game's GL view and the calls that reach the engine.
 */
public class GL2JNILib {

	public static void createView() {
		GameActivity activity = GameActivity.gameActivity;
		activity.mGLView = new GL2JNIView(activity);
		activity.getGameLayout().addView(activity.mGLView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public static native void init(int width, int height);

	public static native void step();

	public static native void accelerometerEvent(float x, float y, float z);
}
