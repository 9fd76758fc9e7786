/*
 * Runs the game screen: onCreate makes the window full-screen, loads the layout, shows a scaled
 * splash background under a wake lock, then either starts the game or, when resource data is stale
 * or missing, starts an unzip whose progress and outcome arrive as messages on the static
 * gameHandler. startGame initialises the utility singletons and native view, prepares the
 * accelerometer and a screen-off receiver, drops the splash bitmaps and shows the logo. onStop and
 * screen-off both lead into doEnterBackground, and onResume into doEnterForeground, with
 * isEnterBackground making each transition happen once. onDestroy purges everything and kills the
 * process.
 */
package com.minelor.spartanwar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.minelor.facebook.FacebookAppEventLogger;
import com.minelor.facebook.FacebookInterface;
import com.minelor.googleplay.GameAppInfo;
import com.minelor.googleplay.GooglePlayInterface;
import com.minelor.spartanwar.google.gcm.GCMUtils;
import com.minelor.spartanwar.thirdparty.adwords.AdwordsUtils;
import com.minelor.spartanwar.thirdparty.vungle.VungleUtils;
import com.minelor.spartanwar.utils.audio.AudioEngine;
import com.minelor.spartanwar.utils.chat.ChatUtils;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.gl.GL2JNILib;
import com.minelor.spartanwar.utils.gl.GL2JNIView;
import com.minelor.spartanwar.utils.input.TextInput;
import com.minelor.spartanwar.utils.network.ExtHttpConnection;
import com.minelor.spartanwar.utils.network.NetUtils;
import com.minelor.spartanwar.utils.notification.NotificationUtils;
import com.minelor.spartanwar.utils.sdk.CommonMarketSDKUtils;
import com.minelor.spartanwar.utils.store.StoreUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.spartanwar.utils.video.VideoEngine;
import com.minelor.spartanwar.utils.view.MyRelativeLayout;

import java.io.File;

public class GameActivity extends Activity
{
	/** constant definitions */
	private static final String TAG = "GameActivity";
	/**
	 * Name of the native library loaded by the static initializer below.
	 */
	private static final String LIB_NAME = "spartanwar";
	/**
	 * Dialog ids passed to showDialog and turned into dialogs by onCreateDialog.
	 */
	public static final int DIALOG_EXIT_GAME = 1;
	public static final int DIALOG_NEED_MOUNT_SD = 2;
	public static final int DIALOG_SD_SPACE_NOT_ENOUGH = 3;
	public static final int DIALOG_UNZIP_FAILED = 4;
	public static final int DIALOG_PAYMENT_PURCHASED = 7;
	public static final int DIALOG_GCM_ERROR_ACCOUNT_MISSING = 8; 
	public static final int DIALOG_GCM_ERROR_AUTHENTICATION_FAILED = 9;
	public static final int DIALOG_LOADING = 10;
	/**
	 * Message codes read from msg.what by gameHandler; MSG_UNZIP_DATA_SET_PROGRESS carries its
	 * progress value in arg1.
	 */
	public static final int MSG_UNZIP_DATA_SHOW_LOADING_DIALOG = 1000;
	public static final int MSG_UNZIP_DATA_FAILED = 1001;
	public static final int MSG_UNZIP_DATA_SET_PROGRESS = 1002;
	public static final int MSG_UNZIP_DATA_SUCCEEDED = 1003;
	public static final int MSG_ACQUIRE_WAKE_LOCK = 1004;
	public static final int MSG_RELEASE_WAKE_LOCK = 1005;
	/**
	 * Milliseconds the splash logo stays on mGLView, so 3000 means three seconds.
	 */
	private static final long LOGO_DISPLAY_TIME = 3000;
	private static final boolean GLVIEW_IN_LAYOUT_WIDGET = false;
	//Debug use only
	private static final boolean DEBUG_INIT_DATA = false;
	private static final boolean DEBUG_LIFE_CYCLE = true;
	
	/* including our library */
	static {
        // Runs once when the class is loaded, before any instance exists, so every native call
        // made by the activity finds the library present; if it cannot be loaded, the class fails
        // to initialise.
        System.loadLibrary(LIB_NAME);
    }

	
    /** static variables */
	public static GameActivity gameActivity = null;
	/**
	 * Every case dereferences gameActivity, so a message must only be handled while initData has
	 * run and releaseData has not; releaseData also sets this handler to null.
	 */
	public static Handler gameHandler = new Handler()
	{	
		@Override
        public void handleMessage(Message msg)
        {
			switch(msg.what)
			{
			case MSG_UNZIP_DATA_SHOW_LOADING_DIALOG:
				gameActivity.showLoadingDialog();
				break;
			case MSG_UNZIP_DATA_SET_PROGRESS:
				// arg1 is formatted into the loading dialog's message text.
				gameActivity.setLoadingDialogProgress(msg.arg1);
				break;
			// Reached when canStart began an unzip instead of starting; the game starts only after
			// the data is in place.
			case MSG_UNZIP_DATA_SUCCEEDED:
				gameActivity.dismissLoadingDialog();
				gameActivity.startGame();
				break;
			case MSG_UNZIP_DATA_FAILED:
				gameActivity.dismissLoadingDialog();
				gameActivity.showDialog(DIALOG_UNZIP_FAILED);
				break;
			// The wake-lock messages go through the flag-guarded helpers, so repeated requests
			// neither acquire twice nor release a lock that is not held.
			case MSG_ACQUIRE_WAKE_LOCK:
				gameActivity.acquireWakeLock();
				break;
			case MSG_RELEASE_WAKE_LOCK:
				gameActivity.releaseWakeLock();
				break;
			default:
				// Codes not listed here fall through to the base Handler.
				super.handleMessage(msg);
				break;
			}
        }
	};
	
    /** public variables */
	public GL2JNIView mGLView = null;
	
	/** private variables */
	private MyRelativeLayout gameLayout = null;
	/**
	 * Decoded unzip background at its resource size; recycled and nulled in startGame once the
	 * game view takes over.
	 */
	private Bitmap unzipBitmap = null;
	/**
	 * Copy of unzipBitmap scaled to the display size and used as the layout background until
	 * startGame.
	 */
	private Bitmap backgroundBitmap = null;
	/**
	 * Non-null only between showLoadingDialog and dismissLoadingDialog, which is what lets
	 * progress updates be ignored outside an unzip.
	 */
	private ProgressDialog loadingDialog = null;
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * True while the activity wants the wake lock held; onPause and onResume drop and retake the
	 * lock without changing this flag.
	 */
	private boolean isScreenLocked = false;
	private ScreenOffReceiver screenOffReceiver = null;
	/**
	 * True from doEnterBackground until doEnterForeground; guards both so each runs once per
	 * background period.
	 */
	public boolean isEnterBackground = false;
	
	private static AccessToken accessToken = null;
	/**
	 * Stopped in onDestroy when non-null.
	 */
	private static AccessTokenTracker accessTokenTracker = null;
	private static StringBuffer friendsInfo = null;
	
	private static final String TAG_FACEBOOK = "FBInterface";
	private static final String fbFriendsSplit1 = "\001";
	private static final String fbFriendsSplit2 = ",";
	
	/**
	 * The framework calls this only the first time showDialog is used with an id and reuses the
	 * returned dialog afterwards, so each case builds a dialog once per activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog result = null;
		switch (id)
		{
		// Yes finishes the activity; the null listener on No just lets the dialog close.
		case DIALOG_EXIT_GAME:
			result = new AlertDialog.Builder(this)
				.setCustomTitle(CommonUtils.getCustomTitle(R.string.dialog_msg_exit_game))
				.setPositiveButton(R.string.yes, getFinishGameBtnListener())
				.setNegativeButton(R.string.no, null)
				.create();
			break;
		// The three start-failure dialogs share createStartFailedDialog, so their only way out is
		// OK, which finishes the activity.
		case DIALOG_NEED_MOUNT_SD:
		{
			result = createStartFailedDialog(R.string.dialog_msg_need_mount_sd);
			break;	
		}
		case DIALOG_SD_SPACE_NOT_ENOUGH:
		{
			result = createStartFailedDialog(R.string.dialog_msg_sd_space_not_enough);
			break;
		}
		case DIALOG_UNZIP_FAILED:
		{
			result = createStartFailedDialog(R.string.dialog_msg_unzip_failed);
			break;
		}
		case DIALOG_PAYMENT_PURCHASED:
		{
			result = new AlertDialog.Builder(this)
				.setMessage(R.string.dialog_msg_payment_purchased)
				.setPositiveButton(R.string.ok, null)
				.setCancelable(false)
				.create();
			break;
		}
		case DIALOG_GCM_ERROR_ACCOUNT_MISSING:
		{
			result = createGoogleGCMErrorDialog(DIALOG_GCM_ERROR_ACCOUNT_MISSING, R.string.dialog_msg_gcm_error_account_missing);
			break;
		}
		case DIALOG_GCM_ERROR_AUTHENTICATION_FAILED:
		{
			result = createGoogleGCMErrorDialog(DIALOG_GCM_ERROR_AUTHENTICATION_FAILED, R.string.dialog_msg_gcm_error_authentication_failed);
			break;
		}
		// A plain spinner for the dialog-id path; the unzip progress uses the separate
		// loadingDialog field instead.
		case DIALOG_LOADING:
		{
			result = createLoadingDialog();
			break;
		}
		default:
		    result = super.onCreateDialog(id, args);
		    break;
		}
		return result;
	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {	
		super.onPrepareDialog(id, dialog);
    }
	
	//Create Listeners for Dialogs
	private DialogInterface.OnClickListener getFinishGameBtnListener()
	{
		return new DialogInterface.OnClickListener()
		{
			
			public void onClick(DialogInterface dialog, int which)
			{
				onGameFinish();
			}
		};
	}
	
	/**
	 * Used by refreshDialog as the default when a button is given text but no listener.
	 */
	private DialogInterface.OnClickListener getDialogDismissBtnListener()
	{
		return new DialogInterface.OnClickListener()
		{
			
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		};
	}
	
	@SuppressLint("InlinedApi") 
	private DialogInterface.OnClickListener getGCMPositiveBtnListener(final int dialogId)
	{
		// dialogId is one of the two GCM dialog ids passed in by createGoogleGCMErrorDialog; each
		// opens the matching system settings screen.
		return new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = null;
				switch (dialogId)
				{
				case DIALOG_GCM_ERROR_ACCOUNT_MISSING:
				{
					intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
					break;
				}
				case DIALOG_GCM_ERROR_AUTHENTICATION_FAILED:
				{
					intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
					break;
				}
				default:
				{
					break;
				}
				}
				startActivity(intent);
			}
		};
	}
	
	/**
	 * Remind me later sets the static mute flag on GCMIntentService.
	 */
	private DialogInterface.OnClickListener getGCMNegativeBtnListener()
	{
		return new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				GCMIntentService.isAlertMute = true;
			}
		};
	}
	
	/**
	 * Updates an already built AlertDialog in place: each null argument leaves that part
	 * unchanged, and getButton returns null until the dialog has been created, so the visible
	 * button text is changed only when the button exists while setButton records text and listener
	 * either way.
	 */
	@SuppressWarnings("unused")
	private void refreshDialog(AlertDialog dialog, String title, String msg,
			String positiveBtnTxt, DialogInterface.OnClickListener positiveBtnListener,
			String negativeBtnTxt, DialogInterface.OnClickListener negativeBtnListener)
	{
		if (title != null)
		{
			dialog.setTitle(title);
		}
		if (msg != null)
		{
			dialog.setMessage(msg);
		}
		if (positiveBtnTxt != null)
		{
			Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (positiveBtn != null)
			{
				positiveBtn.setText(positiveBtnTxt);
			}
			dialog.setButton(
					AlertDialog.BUTTON_POSITIVE,
					positiveBtnTxt,
					positiveBtnListener == null?getDialogDismissBtnListener():positiveBtnListener);
		}
		if (negativeBtnTxt != null)
		{
			Button negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			if (negativeBtn != null)
			{
				negativeBtn.setText(negativeBtnTxt);
			}
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					negativeBtnTxt,
					negativeBtnListener == null?getDialogDismissBtnListener():negativeBtnListener);	
		}
	}
	
	/**
	 * Not cancellable, so back cannot dismiss it; OK finishes the activity.
	 */
	@SuppressWarnings("deprecation")
	private AlertDialog createStartFailedDialog(int msgId)
    {
    	return new AlertDialog.Builder(this)
    		.setTitle(R.string.sorry)
    		.setIcon(android.R.drawable.stat_notify_sdcard_usb)
    		.setMessage(msgId)
    		.setPositiveButton(R.string.ok, getFinishGameBtnListener())
    		.setCancelable(false)
    		.create();
    }
	
	/**
	 * Not cancellable; OK opens the system settings screen for dialogId and the negative button
	 * mutes further alerts.
	 */
	private AlertDialog createGoogleGCMErrorDialog(int dialogId, int msgId)
    {
    	return new AlertDialog.Builder(this)
    			.setTitle(R.string.dialog_title_gcm_error)
    			.setMessage(msgId)
    			.setPositiveButton(R.string.ok, getGCMPositiveBtnListener(dialogId))
    			.setNegativeButton(R.string.remind_me_later, getGCMNegativeBtnListener())
    			.setCancelable(false)
    			.create();
    }
	
	/**
	 * Spinner with no title or message and not cancellable.
	 */
	private Dialog createLoadingDialog()
	{
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Each handler returns true when it consumed the press: the market SDK is asked first, then
	 * CommonUtils, and only when neither took it does the exit confirmation appear.
	 */
	@Override
	public void onBackPressed()
	{
		boolean consumed = CommonMarketSDKUtils.onBackPressed(this);
		if (!consumed)
		{
			consumed = CommonUtils.onBackPressed();
			if (!consumed)
			{
				showDialog(DIALOG_EXIT_GAME);
			}
		}
	}
	
	
    /** sensor variables */
    private SensorManager m_sensorManager;
    private Sensor m_accelerometer;
    private boolean m_accelerometerEnabled;
    private SensorEventListener m_sensorEventListener;

    /*
    * Accelerometer listener
    */
    class MySensorEventListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * The factor is -1/9.81, turning m/s² into g with the sign flipped: a device lying flat
         * reports about 9.81 on z, which reaches the native side as about -1.0.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            // for accelerometer : event.values[index]: 
            // index = 0: x-axis, 1: y-axis, 2: z-axis, in m/s^2
            // We convert it to g           
            GL2JNILib.accelerometerEvent(event.values[0]*-0.101936795f, event.values[1]*-0.101936795f, event.values[2]*-0.101936795f);
        }        
    }
    
   
	// ------------------------------------------------
	// activity life cycle functions start
	// ------------------------------------------------
    
    public void enableAccelerometer(boolean enable, float freqHz) {
    	// freqHz is only logged; the enabled state is stored so suspendResumeSensors can restore
    	// it later. m_sensorManager is set in startGame, so this must not run before the game has
    	// started.
    	DebugUtil.LogDebug(TAG, "enableAccelerometer " + enable + ": " + freqHz + " Hz");
        // input frequency value is not used
        updateAccelerometer(enable);
        m_accelerometerEnabled = enable;
        
    }

    /**
     * Unregistering first means repeated enables never add the listener twice, and a disable
     * leaves it fully unregistered.
     */
    protected void updateAccelerometer(boolean enable) {
        m_sensorManager.unregisterListener(m_sensorEventListener);

        if (enable) {
            m_sensorManager.registerListener(m_sensorEventListener, m_accelerometer, SensorManager.SENSOR_DELAY_GAME);    
        }
    }

    /**
     * Suspending always unregisters but keeps m_accelerometerEnabled, so a later resume restores
     * whatever the game last asked for.
     */
    protected void suspendResumeSensors(boolean resume) {
        if (resume) {
            updateAccelerometer(m_accelerometerEnabled);
        } else {
            updateAccelerometer(false);
        }
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The store handler's result does not stop the chain: every result also goes to the
		// Facebook and Google Play handlers.
		if(StoreUtils.handleActivityResult(requestCode, resultCode, data)){
			
		}
		
		DebugUtil.LogWarn(TAG_FACEBOOK, "onActivityResult callded");
		//facebook
		FacebookInterface.handleActivityResult(requestCode, resultCode, data);
		
		//google
		GooglePlayInterface.handleActivityResult(requestCode, resultCode, data);

	}
    
	@Override
	protected void onNewIntent(Intent data)
	{
		DebugUtil.LogWarn(TAG, "GameActivity onNewIntent");
        if (data !=null)
        {
        	// Only the exact extra value "remove_notification" clears the notification count; a
        	// null intent is ignored entirely, including the super call.
        	String clickNotification = data.getStringExtra("ClickNotification");
            if (clickNotification != null && !clickNotification.isEmpty() && clickNotification.equals("remove_notification"))
            {
                NotificationUtils.clearNotificationNumber();
            }

            CommonMarketSDKUtils.onNewIntent(this, data);
            super.onNewIntent(data);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DebugUtil.LogWarn(TAG, "GameActivity onCreate");
		//remove status bar
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//hide the system navigation bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		// The layout must be set before initData looks up gameLayout, and initData must run before
		// canStart, which either starts the game or begins the unzip.
		initView();
		initData();
		CommonMarketSDKUtils.onCreate(this);
		// vungle initialising
		VungleUtils.init(this);
		// adwords
		AdwordsUtils.init(this);
		// When this is false the game starts later from gameHandler on MSG_UNZIP_DATA_SUCCEEDED,
		// or the activity ends through one of the start-failure dialogs.
		if (canStart())
		{
			startGame();
		}
		
		// Runs whether or not the game started, so the SDKs are ready even while data is still
		// being unzipped.
		initThirdpartySDK();
	}

	/**
	 * Facebook and Google Play each receive this activity before their SDK is initialised; the
	 * inbound App Link URL is only logged.
	 */
	private void initThirdpartySDK() {
		//facebook
		//Pass the current activity to facebook
		GameAppInfo.setMainActivity(this);
		//Initialize Facebook sdk
		FacebookInterface.initFacebookSdk();
		Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
		if (targetUrl != null){
			DebugUtil.LogWarn(TAG_FACEBOOK, "App Link Target URL: " + targetUrl.toString());
		}
		FacebookAppEventLogger.activateApp();
		
		//google
		//Pass current activity to google
		com.minelor.googleplay.GameAppInfo.setMainActivity(this);
		GooglePlayInterface.createGAC();
	}

	private void initView()
	{
		setContentView(R.layout.game_layout);
	}

	//hide the system navigation bar
	@SuppressLint("NewApi")
	public void hideSystemUI() {
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Flags build up by API level: above HONEYCOMB_MR2 the navigation bar hides, above
		// ICE_CREAM_SANDWICH_MR1 the status bar also hides, and above JELLY_BEAN_MR2 sticky
		// immersive mode is added, so an API 16 device gets HIDE_NAVIGATION plus FULLSCREEN only.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			int UIMask = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			
			//also hide the status bar
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				UIMask = UIMask | View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			
			//keep the bars hidden in sticky immersive mode
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
				UIMask = UIMask | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}

			getWindow().getDecorView().setSystemUiVisibility(UIMask);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		DebugUtil.LogWarn(TAG, "onWindowFocusChanged");
		 super.onWindowFocusChanged(hasFocus);
		 // Reapplied on each focus gain because hidden bars can reappear while the window loses
		 // focus, for example behind a dialog.
		 if (hasFocus) {
			 hideSystemUI();
		 }
	}
	private void initData()
	{	
		// Set first so gameHandler can reach this activity as soon as canStart begins an unzip.
		gameActivity = this;
		
		gameLayout = findViewById(R.id.gameLayout);
		
		// The background is stretched to the exact display size with no aspect check: a 1280×720
		// display yields a 1280×720 bitmap whatever the resource's proportions.
		Display display = gameActivity.getWindowManager().getDefaultDisplay(); 
		Resources res = getResources();
		unzipBitmap = BitmapFactory.decodeResource(res,R.drawable.unzip_bg);
		// Scale the unzipBackground
		backgroundBitmap = Bitmap.createScaledBitmap(unzipBitmap, display.getWidth(), display.getHeight(), true);
		gameLayout.setBackgroundDrawable(new BitmapDrawable(res, backgroundBitmap));
		
		PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on, dimmed, during setup and unzip; startGame releases it.
		mWakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK | 
				PowerManager.ON_AFTER_RELEASE, 
				"MyWakeTag");
		acquireWakeLock();
		
		//Make sure this is before mGLView is created in startGame
		DataUtils.initGameSettings();
	}
	
	/**
	 * isScreenLocked makes repeated calls no-ops, and the isHeld check avoids taking the
	 * reference-counted lock twice.
	 */
	private void acquireWakeLock()
	{
		if (mWakeLock != null && !isScreenLocked)
		{
			if (!mWakeLock.isHeld())
			{
				mWakeLock.acquire();
			}
			isScreenLocked = true;
		}
	}
	
	/**
	 * Mirror of acquireWakeLock: releases only when this activity recorded holding the lock.
	 */
	private void releaseWakeLock()
	{
		if (mWakeLock != null && isScreenLocked)
		{
			if (mWakeLock.isHeld())
			{
				mWakeLock.release();
			}
			isScreenLocked = false;
		}
	}
	
	private boolean canStart()
	{
		// Check if sd card is mount
		if (!DataUtils.isStorageMounted())
		{
			// This dialog's OK finishes the activity, so no unzip or start follows.
			showDialog(DIALOG_NEED_MOUNT_SD);
			return false;
		}

		// Check if need unzip game resource
		boolean canStart = true;
		
		DebugUtil.LogErr(TAG, "resource path = " + DataUtils.RESOURCE_ROOT_DIRECTORY);
		File file = new File(DataUtils.RESOURCE_ROOT_DIRECTORY);
		// Any one condition forces a new unzip: an expired app version, the KEY_HAS_UNZIP_DATA
		// preference being false (a fresh install has no value and defaults to false), or the
		// resource root folder being missing.
		if (DataUtils.isAppVersionExpired()
				|| !DataUtils.getSharedPreferences().getBoolean("KEY_HAS_UNZIP_DATA", false) 
				|| !file.exists())
		{
			canStart = false;
			DataUtils.unzipGameData();
		}
		
		// False means an unzip is under way and its result will arrive through gameHandler.
		return canStart;
	}
	
	private void onGameFinish()
	{
		finish();
	}
	
	private void showLoadingDialog()
	{
		// Builds a fresh dialog on each call and shows it with progress 0 so the message is filled
		// in from the start.
		loadingDialog = new ProgressDialog(this); 
	    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
	    loadingDialog.setTitle(R.string.dialog_title_unzipping_file);
	    setLoadingDialogProgress(0);
	    loadingDialog.setCancelable(false);
	    loadingDialog.show();
	}
	
	private void setLoadingDialogProgress(int progress)
	{
		// Progress updates that arrive with no dialog open are dropped.
		if (loadingDialog != null)
		{
			loadingDialog.setMessage(String.format(getString(R.string.dialog_msg_unzipping_file), progress));
		}
	}
	
	private void dismissLoadingDialog()
	{
		if (loadingDialog != null)
		{
	    	loadingDialog.dismiss();
	    	loadingDialog = null;
		}
	}
	
	/**
	 * Reached either straight from onCreate or from gameHandler after a successful unzip;
	 * initUtils must run before the native view is created.
	 */
	private void startGame()
	{
		DebugUtil.LogDebug(TAG, "startGame");
		initUtils();
		GL2JNILib.createView();
		/* use music stream */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        /*enable hardware acceleration*/
        enableHardwareAcceleration();
        
        // initialize receiver
        m_sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        
        // The listener is created here but registered only when enableAccelerometer turns it on.
        m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        m_sensorEventListener = new MySensorEventListener();
        
        // Registered only here, so an activity that never starts the game has no receiver to
        // unregister.
        registerScreenOffReceiver();
        releaseWakeLock();
        
        // The drawable is removed before the bitmaps are recycled, because drawing a recycled
        // bitmap throws.
        gameLayout.setBackgroundDrawable(null); // Set the background as null,and set a color for optimizing the view
        gameLayout.setBackgroundColor(Color.BLACK);
        backgroundBitmap.recycle();
        backgroundBitmap = null;
        unzipBitmap.recycle();
        unzipBitmap = null;
        System.gc();
        // Show the logo after the background is recycled
        showLogo();
		CommonUtils.onLuaResume();
	}
	
	//Show the logo for a while
	private void showLogo()
	{
		startDisplayLogo(R.drawable.minelor_splash);
	}
	
	private void startDisplayLogo(int resourceID)
	{
        // Shows the logo as mGLView's background and removes it after LOGO_DISPLAY_TIME; the
        // delayed clear runs on this thread's looper.
        mGLView.setBackgroundResource(resourceID);
        new Handler().postDelayed(new Runnable()
        {	
        	@Override
        	public void run()
        	{
        		mGLView.setBackgroundResource(0); 
        		System.gc();
        	}
        }, LOGO_DISPLAY_TIME);
    }
	
	/**
	 * These utilities are purged in releaseData only when mGLView is non-null.
	 */
	private void initUtils()
	{
		DeviceInfo.init();
		CommonUtils.init();
		ExtHttpConnection.init();
		NotificationUtils.init();
		NetUtils.init();
		VideoEngine.init();
		AudioEngine.init();
		TextInput.init();
		ChatUtils.init();
		StoreUtils.init();
	}
	
	private void enableHardwareAcceleration()
	{
		// Hardware acceleration flags exist from HONEYCOMB (API 11) onwards.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
        {
            getWindow().setFlags(
            		WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            		WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
	}
	
	public MyRelativeLayout getGameLayout()
	{
		return gameLayout;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		DebugUtil.LogWarn(TAG, "GameActivity onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onRestart()
	{
		DebugUtil.LogWarn(TAG, "GameActivity onRestart");
		super.onRestart();
	}
	
	
	@Override
	protected void onStart()
	{
		DebugUtil.LogWarn(TAG, "GameActivity onStart");
		CommonMarketSDKUtils.onStart(this);
		GooglePlayInterface.connectGAC();
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		DebugUtil.LogWarn(TAG, "GameActivity onResume");
		// isScreenLocked stays true until startGame releases the lock, so returning during an
		// unzip takes the setup lock again.
		if (isScreenLocked)
		{
			if (!mWakeLock.isHeld())
			{
				mWakeLock.acquire();
			}
		}
		// mGLView non-null marks a started game; before that there is no media to resume or game
		// to wake.
		if (mGLView != null)
		{
			VideoEngine.resume();
			AudioEngine.resume();
			doEnterForeground();
		}
		super.onResume();
		CommonMarketSDKUtils.onResume(this);
		FacebookAppEventLogger.activateApp();
		//vungle
		VungleUtils.onResume();
	}
	
	// Called when the game comes to foreground
	private void doEnterForeground()
	{
		// A no-op unless doEnterBackground ran, so the game resumes exactly once per background
		// period.
		if (isEnterBackground)
		{
			isEnterBackground = false;
			NotificationUtils.stopLocalPushService();
			mGLView.onResume();
			CommonUtils.onLuaResume();
			suspendResumeSensors(true);
		}
	}

	@Override
	protected void onPause()
	{
		DebugUtil.LogWarn(TAG, "GameActivity onPause");
		// Only media is paused here; the native game and sensors keep running until onStop or the
		// screen turns off.
		if (mGLView != null)
		{
			VideoEngine.pause();
			AudioEngine.pause();
		}
		// The setup wake lock is dropped while paused but isScreenLocked is kept, so onResume can
		// take it again.
		if (isScreenLocked)
		{
			if (mWakeLock.isHeld())
			{
				mWakeLock.release();
			}
		}
		
		super.onPause();
		CommonMarketSDKUtils.onPause(this);
		FacebookAppEventLogger.deactivateApp();
		VungleUtils.onPause();
	}
	
	@Override
	protected void onStop()
	{
		DebugUtil.LogWarn(TAG, "GameActivity onStop");
		if (mGLView != null)
		{
			// Skipped when the game never started, since doEnterBackground uses mGLView.
			doEnterBackground();
		}
		CommonMarketSDKUtils.onStop(this);
		FacebookAppEventLogger.deactivateApp();
		super.onStop();
	}
	
	//Called when the game comes to background
	private void doEnterBackground()
	{
		// Called from both onStop and ScreenOffReceiver; the flag makes a screen-off followed by
		// onStop pause the game only once.
		if (!isEnterBackground)
		{
        	isEnterBackground = true;
        	CommonUtils.onLuaPause();
        	mGLView.onPause();
        	suspendResumeSensors(false);
        	NotificationUtils.startLocalPushService();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		DebugUtil.LogWarn(TAG, "GameActivity onDestroy");
		// Tear-down goes from trackers and SDKs to releaseData, and the process is killed last, so
		// nothing runs after killSelf.
		if (accessTokenTracker != null) {
        	accessTokenTracker.stopTracking();
        }
		VungleUtils.onDestroy();
		GooglePlayInterface.disconnect();
		releaseData();
		// Kill the process once everything has been released
		CommonUtils.killSelf();
	}
	
	private void releaseData()
	{
		// The lock is released regardless of isScreenLocked, then dropped.
		if (mWakeLock != null)
		{
			if (mWakeLock.isHeld())
			{
				mWakeLock.release();
			}
			mWakeLock = null;
		}
		
		// Safe on a never-started activity because the helper checks for a null receiver.
		unregisterScreenOffReceiver();
		m_sensorEventListener = null;
		m_sensorManager = null;
		m_accelerometer = null;
		
		GCMUtils.purge();
		// The utilities below are set up by startGame; a start that never got there has none.
		if (mGLView != null)
		{
		ExtHttpConnection.purge();
		VideoEngine.purge();
		AudioEngine.purge();
		TextInput.purge();
		ChatUtils.purge();
		DeviceInfo.purge();
		DataUtils.purge();
		CommonUtils.purge();	
		NetUtils.purge();
		NotificationUtils.purge();
		StoreUtils.purge();
		}
		// Both this and GCMUtils.purge run whether or not the game started.
		CommonMarketSDKUtils.purge(this);
		
		// After this point gameHandler and gameActivity are null, so no handler message may still
		// be pending.
		gameActivity = null;
		mGLView = null;
		gameHandler = null;
		gameLayout = null;
		
		// The decor view's first child is the content root; clearing its cache and children lets
		// the layout and game view be collected.
		ViewGroup vg = (ViewGroup)(getWindow().getDecorView());
	    ViewGroup view = (ViewGroup)vg.getChildAt(0);
	    view.destroyDrawingCache();
	    view.removeAllViews();
		System.gc();
	}
	
	private void registerScreenOffReceiver()
	{
		// A Static receiver cannot capture SCREEN_ON/SCREEN_OFF
		screenOffReceiver = new ScreenOffReceiver();
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenOffReceiver, intentFilter);
	}
	
	private void unregisterScreenOffReceiver()
	{
		// The null check makes a second call, or a call before startGame, do nothing.
		if (screenOffReceiver != null)
		{
			unregisterReceiver(screenOffReceiver);
			screenOffReceiver = null;
		}
	}
	
	/**
	 * Registered at runtime in registerScreenOffReceiver, since screen-off broadcasts only reach
	 * receivers registered in code.
	 */
	private class ScreenOffReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Treat the screen turning off as entering the background
			doEnterBackground();
		}
	}
	
	public static String getCountryCode(Context context)
	{
		// Prefers the SIM's ISO country and falls back to the locale's country when that is empty;
		// the result is trimmed and upper-cased, so "us" becomes "US".
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String code = "";
		if (tm != null) {
			code = tm.getSimCountryIso();
		}
		if (code.equals("")) {
			code = context.getResources().getConfiguration().locale.getCountry();
		}
		code = code.trim().toUpperCase();
		DebugUtil.LogDebug(TAG, String.format("android get courntry code = %s", code));
		return code;
	}
}
