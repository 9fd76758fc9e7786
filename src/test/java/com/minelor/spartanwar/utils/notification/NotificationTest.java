/*
 * Tests local pushes across the game's lifecycle: pushes queued through NotificationUtils start
 * LocalNotificationService only when the game goes to the background with a switch on and
 * something queued. background() pauses and stops the activity and captures any service start,
 * run() builds the service from that intent, and notes() reads what was posted. Coming back to the
 * foreground clears notifications and stops the service.
 */
package com.minelor.spartanwar.utils.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.minelor.spartanwar.GameTestBase;
import com.minelor.spartanwar.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationTest extends GameTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	private ShadowNotificationManager notes() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Sends the game to the background; answers the LocalNotificationService start it made, or null. */
	private Intent background() {
		// Clearing first makes getNextStartedService answer only a start made by this pause and
		// stop, or null.
		shadowOf(app).clearStartedServices();
		controller.pause().stop();
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) {
			assertEquals(LocalNotificationService.class.getName(), started.getComponent().getClassName());
		}
		return started;
	}

	private void foreground() {
		controller.restart().resume();
	}

	/**
	 * Builds and starts the service directly, as if the system delivered the intent with these
	 * flags; startId is fixed at 1.
	 */
	private static LocalNotificationService run(Intent start, int flags) {
		ServiceController<LocalNotificationService> service =
				Robolectric.buildService(LocalNotificationService.class, start).create().startCommand(flags, 1);
		return service.get();
	}

	@Test
	public void backgroundPostsQueuedPushesAtTheirTimeAndTapReturnsToGame() throws Exception {
		startGame();
		// Pushes are due in about one second and 1.5 seconds; nothing is posted at start, the
		// service stops itself once the later is due, and id 1001 then shows the later push's text
		// with number 2.
		long last = System.currentTimeMillis() + 1500;
		NotificationUtils.addLocalPush("Barracks built", last);
		NotificationUtils.addLocalPush("Under attack", last - 500);
		NotificationUtils.setLocalPushSwitch("BUILD", true);
		LocalNotificationService service = run(background(), 0);
		assertEquals(0, notes().size());
		assertTrue(await(() -> shadowOf(service).isStoppedBySelf()));
		assertTrue(System.currentTimeMillis() >= last);
		Notification n = notes().getNotification(1001);
		assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Barracks built", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("spartan_war_notification", n.getGroup());
		assertEquals(2, n.number);

		// The content intent targets the game activity; delivering it and resuming clears every
		// notification and stops the service.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(activity.getComponentName(), tap.getComponent());
		controller.newIntent(tap);
		foreground();
		assertEquals(0, notes().size());
		assertEquals(LocalNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Answering 1 shows the counter was back at 0 after the return.
		assertEquals(1, NotificationUtils.increaseCountOfNotification());
	}

	@Test
	public void switchesAndEmptyQueueDecideWhetherServiceRuns() throws Exception {
		startGame();
		// A queued push with no switch on starts no service, and with COMBAT on but the queue
		// emptied none starts either.
		NotificationUtils.addLocalPush("Barracks built", System.currentTimeMillis() + 60000);
		assertNull(background());
		foreground();
		NotificationUtils.setLocalPushSwitch("COMBAT", true);
		NotificationUtils.cancelAllLocalPush();
		assertNull(background());
		foreground();

		NotificationUtils.addLocalPush("Under attack", System.currentTimeMillis() + 200);
		// Switches are read again at start: with COMBAT off the redelivered start stops itself,
		// and with BUILD on the same intent posts one notification.
		Intent start = background();
		NotificationUtils.setLocalPushSwitch("COMBAT", false);
		LocalNotificationService refused = run(start, Service.START_FLAG_REDELIVERY);
		assertTrue(shadowOf(refused).isStoppedBySelf());
		NotificationUtils.setLocalPushSwitch("BUILD", true);
		run(start, Service.START_FLAG_REDELIVERY);
		assertTrue(await(() -> notes().size() == 1));
	}
}
