/*
 * Keeps one process-wide Activity reference that other code reads to get an application Context or
 * the app's files directory. setMainActivity must run first: until then both getters log an error
 * and return null.
 */
package com.minelor.googleplay;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GameAppInfo {
	private final static String TAG = "Facebook";
	
	private static Activity mainActivity = null;
	public static void setMainActivity(Activity activity){
		Log.d(TAG, "setMainActivity!");
		mainActivity = activity;
	}
	
	public static Context getAppContext() {
		Context ctx = null;
		if(mainActivity != null){
			ctx = mainActivity.getApplicationContext();
		}
		else
		{
			Log.e(TAG, "please set main activity before call this method!");
		}
		return ctx;
	}
	
	public static String getAppDir(){
		String ret = null;
		if(mainActivity != null){
			ret = mainActivity.getFilesDir().getAbsolutePath();
		}
		else
		{
			Log.e(TAG, "please set main activity before call this method!");
		}
		
		return ret;
	}
	
	/**
	 * Returns the stored reference without any check, so it is null before setMainActivity has
	 * been called.
	 */
	public static Activity getMainActivity(){
		return mainActivity;
	}
}
