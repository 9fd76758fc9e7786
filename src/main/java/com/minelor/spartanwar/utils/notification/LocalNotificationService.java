/*
 * Runs a background Service that takes parallel arrays of notification texts and epoch-millisecond
 * times, schedules one TimerTask per entry on a daemon Timer, and posts each notification when its
 * time arrives. latestTime tracks the furthest time scheduled, and the task for that time stops
 * the service, whose onDestroy cancels the timer. Every notification uses id 1001, so each one
 * replaces the previous one in the shade. Because onStartCommand returns START_REDELIVER_INTENT, a
 * restarted service gets the last intent again, and canStartNotification then lets it continue
 * only if one of the saved push switches is on.
 */
package com.minelor.spartanwar.utils.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LocalNotificationService extends Service {
	private static final String TAG = "LocalNotificationService";
	private static final boolean DEBUG = false;

	private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";
	public static final String KEY_NOTIFICATION_TIMES = "NOTIFICATION_TIMES";
	public static final String KEY_NOTIFICATION_CONTENTS = "NOTIFICATION_CONTENTS";
	public static final String KEY_IS_LOCAL_PUSH_ON_FOREGROUND = "KEY_NOTIFICATION_SERVICE_ON_FOREGROUND";
	public static final String KEY_IS_LOCAL_PUSH_BUILD = "BUILD";
	public static final String KEY_IS_LOCAL_PUSH_COMBAT = "COMBAT";
	private NotificationManager notificationManager;
	private CharSequence notifyTitle;
	private Timer notifyTaskTimer;
	/**
	 * The largest time scheduled across all starts of this instance; it only grows until the
	 * service is destroyed.
	 */
	private long latestTime = 0L;

	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notifyTitle = getText(R.string.local_notification_title);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returning START_NOT_STICKY after stopSelf keeps the system from restarting a service
		// that has nothing to schedule.
		if(!canStartNotification(intent,flags)){
			stopSelf();
			return Service.START_NOT_STICKY;
		} else {
			String[] notificationContents = intent.getStringArrayExtra(KEY_NOTIFICATION_CONTENTS);
			long[] notificationTimes = intent.getLongArrayExtra(KEY_NOTIFICATION_TIMES);
			// A later start adds its notifications to the running timer, which onDestroy cancels.
			if(notifyTaskTimer == null){
				// A daemon timer thread does not keep the process alive by itself.
				notifyTaskTimer = new Timer(TAG + " Timer",true);
			}
			// The times array must be at least as long as the contents array, because each index i
			// is read from both.
			for(int i = 0; i < notificationContents.length; ++i){
				long notifyTime = notificationTimes[i];
				if(latestTime < notifyTime){
					latestTime = notifyTime;
				}
				// Timer runs a task whose Date is already past at once, so stale times fire right
				// away.
				notifyTaskTimer.schedule(getTimerTask(getId(i),notificationContents[i],notifyTime),new Date(notifyTime));
			}
			// If the process is killed, the system restarts the service and redelivers this intent
			// with START_FLAG_REDELIVERY.
			return Service.START_REDELIVER_INTENT;
		}
	}

	//****************************************************************************
	// private methods
	//****************************************************************************

	private boolean canStartNotification(Intent intent, int flags){
		boolean ret = true;
		// A redelivered start goes ahead only while the build or combat switch in
		// "spartan_war_config" is still on.
		if(flags == START_FLAG_REDELIVERY){
			SharedPreferences settings = getSharedPreferences("spartan_war_config", MODE_PRIVATE);
			if(!settings.getBoolean(KEY_IS_LOCAL_PUSH_BUILD,false) && !settings.getBoolean(KEY_IS_LOCAL_PUSH_COMBAT,false)){
				ret = false;
			}
		}
		if(ret == true){
			if(intent == null){
				ret = false;
			}
			else if(intent.getStringArrayExtra(KEY_NOTIFICATION_CONTENTS) == null
				|| intent.getLongArrayExtra(KEY_NOTIFICATION_TIMES) == null){
				ret = false;
			}
		}
		return ret;
	}

	private int getId(int autoincreasingNum) {
		// Every index maps to 1001, the same id used by NotificationUtils.generateNotification, so
		// each new notification replaces the one shown before.
		return 1001;
	}

	private TimerTask getTimerTask(final int id, final String content, final long notifyTime){
		return new TimerTask(){
			@Override
			public void run() {
				notificationManager.notify(id, getNotification(content, notifyTime));
				// Only the task holding the furthest time stops the service. Because a later start
				// can raise latestTime, earlier tasks never stop it; stopping triggers onDestroy,
				// which cancels the timer.
				if(notifyTime >= latestTime){
					stopSelf();
				}
			}
		};
	}

	private Notification getNotification(final String content, final long notifyTime){
		int smallIcon = R.drawable.sw_small_notify;
		// Dismissing the notification broadcasts NOTIFICATION_DELETED, which the receiver in
		// NotificationUtils uses to reset the badge counter.
		Intent delete = new Intent(NOTIFICATION_DELETED_ACTION);
		delete.putExtra("delete", true);
		// The badge number comes from the counter in NotificationUtils, which is shared with
		// generateNotification.
		return new NotificationCompat.Builder(this)
						.setContentTitle(getString(R.string.app_name))
						.setSmallIcon(smallIcon)
						.setLargeIcon(NotificationUtils.getIcon())
						.setContentText(content)
						.setContentIntent(getPendingIntent())
						.setGroup("spartan_war_notification")
						.setGroupSummary(true)
						.setNumber(NotificationUtils.increaseCountOfNotification())
						.setAutoCancel(true)
						.setDeleteIntent(PendingIntent.getBroadcast(this, 0, delete, 32768))
						.build();
	}

	private PendingIntent getPendingIntent(){
		Intent contentIntent = new Intent(this,GameActivity.class);

		// SINGLE_TOP with CLEAR_TOP brings a running GameActivity to the front instead of stacking
		// a new copy.
		contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		contentIntent.setAction(NOTIFICATION_DELETED_ACTION);
		contentIntent.putExtra("ClickNotification", "remove_notification");

		// FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that already exists.
		return PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onDestroy() {
		// A cancelled Timer cannot schedule again, so it is dropped and the next start creates a
		// new one.
		if(notifyTaskTimer != null){
			notifyTaskTimer.cancel();
			notifyTaskTimer.purge();
			notifyTaskTimer = null;
		}
		super.onDestroy();
	}
}
