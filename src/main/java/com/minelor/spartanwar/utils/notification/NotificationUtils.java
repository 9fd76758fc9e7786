/*
 * Holds the static, game-side notification state: a list of pending local pushes, a badge counter,
 * a large icon and a receiver for the delete broadcast that resets the counter. init creates the
 * list, runs native setup, registers the receiver on GameActivity.gameActivity and loads the icon.
 * purge releases these, so the list-based methods work only between those two calls.
 * startLocalPushService packs the queued pushes into parallel arrays in an Intent for
 * LocalNotificationService. Separate helpers post an immediate notification or build a dialog,
 * either of which reopens the game or opens a URL.
 */
package com.minelor.spartanwar.utils.notification;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.R;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.tuple.Tuple;
import com.minelor.spartanwar.utils.tuple.TwoTuple;

import java.util.ArrayList;

public class NotificationUtils {
	private static final String TAG = "NotificationUtils";
	private static final boolean DEBUG = false;

	private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";
	/**
	 * Incremented for every notification posted here or by LocalNotificationService, and reset to
	 * 0 by clearNotificationNumber and by the delete receiver.
	 */
	private static int countOfNotification = 0;
    private static BroadcastReceiver clearNotificationReceiver = null;
	private static Bitmap mIcon = null;

	public static void init(){
		localPushList = new ArrayList<TwoTuple<String,Long>>();
		initJNI();
		registerReceiver();
		// The icon is decoded once, so getIcon returns null before init runs.
		mIcon = BitmapFactory.decodeResource(GameActivity.gameActivity.getResources(), R.drawable.icon);
	}

    public static Bitmap getIcon() {
        return mIcon;
    }

    public static int increaseCountOfNotification(){
		return ++countOfNotification;
	}

	private static void registerReceiver() {
        clearNotificationReceiver = new ScreenOffReceiver();
        IntentFilter filter = new IntentFilter(NOTIFICATION_DELETED_ACTION);
        // Registered on the activity, so it stays active until purge unregisters it.
        GameActivity.gameActivity.registerReceiver(clearNotificationReceiver, filter);
    }

    private static void unregisterReceiver(){
        if(clearNotificationReceiver != null) {
            // Clearing the field keeps a second call from unregistering twice, which Android
            // rejects with IllegalArgumentException.
            GameActivity.gameActivity.unregisterReceiver(clearNotificationReceiver);
            clearNotificationReceiver = null;
        }
    }

	private static ArrayList<TwoTuple<String,Long>> localPushList = null;
	public static void cancelAllLocalPush(){
		localPushList.clear();
	}

	/**
	 * Pushes are queued in call order; fireTime is in epoch milliseconds, because the service
	 * turns it into a Date.
	 */
	public static void addLocalPush(String alertBody, long fireTime){
		localPushList.add(Tuple.tuple(alertBody,fireTime));
	}

	/**
	 * Keys other than BUILD and COMBAT are ignored.
	 */
	public static void setLocalPushSwitch(String key, boolean value){
		if(key.equals(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD)){
			DataUtils.saveBooleanValue(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD,value);
		} else if(key.equals(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT)){
			DataUtils.saveBooleanValue(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT,value);
		}
	}

	public static void startLocalPushService(){
		Intent localpush = getStartLocalPushIntent();
		if(localpush != null){
			GameActivity.gameActivity.startService(localpush);
			// The list is cleared only when an intent was built, so pushes queued while both
			// switches are off stay queued.
			localPushList.clear();
		}
	}

	public static Intent getStartLocalPushIntent(){
		Intent intent = null;
		// Returns null when nothing is queued or when both the build and combat switches are off.
		if(!localPushList.isEmpty() && (DataUtils.getSharedPreferences().getBoolean(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD,false) || DataUtils.getSharedPreferences().getBoolean(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT,false))){
			String[] notificationContent = new String[localPushList.size()];
			long[] notificationTime = new long[localPushList.size()];
			int i = 0;
			// Index i pairs text and time; for example, ("A",t1),("B",t2) gives contents ["A","B"]
			// and times [t1,t2].
			for(TwoTuple<String,Long> it : localPushList){
				notificationContent[i] = it.first;
				notificationTime[i++] = it.second;
			}
			intent = new Intent(GameActivity.gameActivity,LocalNotificationService.class);
			intent.putExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS, notificationContent);
			intent.putExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES, notificationTime);
		}
		return intent;
	}

	public static void stopLocalPushService(){
		// cancelAll removes every notification this app has posted, including ones from
		// generateNotification; stopping the service then cancels its pending timer tasks.
		NotificationManager notificationManager = (NotificationManager)GameActivity.gameActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		Intent service = new Intent(GameActivity.gameActivity,LocalNotificationService.class);
		GameActivity.gameActivity.stopService(service);
	}

	/**
	 * The msg is rendered as HTML and the dialog cannot be dismissed by back. Without a URL, OK
	 * relaunches the game only when no GameActivity instance exists. With a URL, OK opens it with
	 * ACTION_VIEW and No just closes the dialog.
	 */
	public static AlertDialog createAlertDialog(final Context context, String msg, final String url){
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(Html.fromHtml(msg)).setCancelable(false);
		if(url == null || url.trim().length() == 0){
			builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(GameActivity.gameActivity == null) {
						Intent contentIntent = new Intent(context, GameActivity.class);
						contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(contentIntent);
						} catch (Exception e) {
							DebugUtil.LogException(TAG,e);
						}
					}
				}
			});
		} else {
			builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						context.startActivity(intent);
					} catch (Exception e) {
						DebugUtil.LogException(TAG,e);
					}
				}
			}).setNegativeButton(
					R.string.no,
					null
			);
		}
		return builder.create();
	}

	public static void generateNotification(final Context context, String msg, String url) {
		int smallIcon = R.drawable.sw_small_notify;
		// Posts the notification right away under id 1001, replacing any notification posted
		// earlier by this class or by the service.
		CharSequence text = Html.fromHtml(msg);
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent delete = new Intent(NOTIFICATION_DELETED_ACTION);
		Notification summaryNotification =
				new NotificationCompat.Builder(context)
						.setContentTitle(context.getString(R.string.app_name))
						.setSmallIcon(smallIcon)
						.setLargeIcon(mIcon)
						.setContentText(text)
						.setContentIntent(getPendingIntent(context,url))
						.setGroup("spartan_war_notification")
						.setGroupSummary(true)
						.setNumber(++countOfNotification)
						.setAutoCancel(true)
						.setDeleteIntent(PendingIntent.getBroadcast(context, 0, delete, 32768))
						.build();
		notificationManager.notify(1001, summaryNotification);
	}

	public static void clearNotificationNumber(){
		countOfNotification = 0;
	}

	private static PendingIntent getPendingIntent(Context context, String url){
		Intent contentIntent = null;
		if(url == null || url.trim().length() == 0){
			contentIntent = new Intent(context,GameActivity.class);
			// NEW_TASK is needed to start the activity when the game is not running; otherwise the
			// running instance is brought to the front.
			contentIntent.setFlags(GameActivity.gameActivity == null ? Intent.FLAG_ACTIVITY_NEW_TASK : Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			contentIntent.setAction(NOTIFICATION_DELETED_ACTION);
		} else {
			contentIntent = new Intent();
			contentIntent.setAction(Intent.ACTION_VIEW);
			contentIntent.setData(Uri.parse(url));
		}
		contentIntent.putExtra("ClickNotification", "remove_notification");

		return PendingIntent.getActivity(context, 0, contentIntent, 0);
	}

	/**
	 * releaseJNI is queued onto the GL view's thread, while the list and the receiver are released
	 * immediately on the calling thread.
	 */
	public static void purge(){
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                NotificationUtils.releaseJNI();
            }
        });
		if(localPushList.size() > 0){
			localPushList.clear();
		}
		localPushList = null;
        unregisterReceiver();
	}

	private static native void initJNI();
	private static native void releaseJNI();

    /**
     * Despite its name, it handles the NOTIFICATION_DELETED broadcast and resets the counter, so
     * the next notification shows 1.
     */
    private static class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugUtil.LogErr(TAG, "Clear Notification onReceive");

            countOfNotification = 0;
        }
    }
}
