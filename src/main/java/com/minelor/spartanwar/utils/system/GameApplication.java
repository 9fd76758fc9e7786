/*
 * Application subclass that makes itself the process-wide default handler for uncaught exceptions
 * as soon as the process starts; the lifecycle overrides besides onCreate only delegate to the
 * superclass.
 */
package com.minelor.spartanwar.utils.system;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import com.minelor.spartanwar.utils.common.CommonUtils;

public class GameApplication extends Application implements Thread.UncaughtExceptionHandler {

	///////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////

	private static final boolean DEBUG = false;
	private static final String TAG = "GameApplication";

	private static final long MIN_HEAP_SIZE = 64 * 1024 * 1024;  // 64MB
	private static final float HEAP_UTILIZATION = 0.7f;
	
	///////////////////////////////////////////////////////////////////////////
	// life cycle
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate() {
		super.onCreate();
		// From here on, any thread without its own handler reports its uncaught exception to
		// uncaughtException.
		Thread.setDefaultUncaughtExceptionHandler(this);	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	///////////////////////////////////////////////////////////////////////////
	// Crash Handlers
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// isIgnoredException returns false for every exception, so each one takes the crash path.
		if (!isIgnoredException(ex)) {
			// The thread name and the full stack trace are logged before the process is ended.
			DebugUtil.LogErr(TAG, String.format("Application crashed on thread: %s\nwith uncaught exception: %s",
							thread.getName(), Log.getStackTraceString(ex)));
			CommonUtils.killSelf();
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, ex);
			System.exit(1);
		} else {
			DebugUtil.LogWarn(TAG, String.format("Ignoring on thread: %s\n,exception: %s",
							thread.getName(), Log.getStackTraceString(ex)));
		}
	}

	/**
	 * Decides which exceptions are only logged as warnings instead of ending the process.
	 */
	private boolean isIgnoredException(Throwable ex) {
		return false;
	}

}
