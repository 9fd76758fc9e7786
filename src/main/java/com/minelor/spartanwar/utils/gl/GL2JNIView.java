package com.minelor.spartanwar.utils.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's view: an OpenGL ES 2 surface whose renderer hands the surface size and every frame to
 * the engine. queueEvent runs a task on its GL thread, where the engine's callbacks are made.
 */
public class GL2JNIView extends GLSurfaceView {

	public GL2JNIView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(new Renderer());
	}

	private static class Renderer implements GLSurfaceView.Renderer {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GL2JNILib.init(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			GL2JNILib.step();
		}
	}
}
