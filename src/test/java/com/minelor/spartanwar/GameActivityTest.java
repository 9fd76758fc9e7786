/*
 * Robolectric tests of GameActivity's start, exit and background paths. Engine records each call
 * into the engine together with the name of the thread it came on. The tests cover: the first
 * start unpacking data under a wake lock and progress dialog, a later start that skips unpacking,
 * a missing SD card, a failed unpack, back-then-exit releasing everything, pause and resume, and
 * accelerometer input. GlQueue shadows GLSurfaceView.queueEvent so the class of each queued task
 * is recorded before the real method queues it.
 */
package com.minelor.spartanwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.widget.TextView;

import com.minelor.spartanwar.utils.chat.ChatUtils;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.notification.LocalNotificationService;
import com.minelor.spartanwar.utils.notification.NotificationUtils;
import com.minelor.stubs.engine.Engine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameActivityTest extends GameTestBase {

	@Test
	public void firstStartUnpacksThenStartsAndLaterStartGoesStraightIn() throws Exception {
		startGame();
		// The wake lock taken during start must be released once unpacking ends.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		// The first dialog shown is the unpacking progress, which ends at 100% and is then
		// dismissed.
		assertEquals("Unpacking… 100%", shadowOf(loading).getMessage().toString());
		assertFalse(loading.isShowing());
		assertTrue(new File(DataUtils.RESOURCE_ROOT_DIRECTORY, "scripts/main.lua").isFile());
		assertFalse(lock.isHeld());
		assertTrue(activity.getGameLayout().indexOfChild(activity.mGLView) >= 0);
		// The GL view starts with a background that is gone three seconds later, as checked after
		// idleFor(3000).
		assertNotNull(activity.mGLView.getBackground());
		waitGl();
		assertEquals(1, Engine.count("ChatUtils.initJNI"));
		// Chat's native init runs once, and the engine's resume callback runs on a thread whose
		// name starts with GLThread.
		assertTrue(Engine.last("CommonUtils.callLuaOnResume").thread.startsWith("GLThread"));
		idleFor(3000);
		assertNull(activity.mGLView.getBackground());

		controller.pause().stop().destroy();
		// After a full destroy and a fresh process, a new start shows no new dialog because the
		// data is already unpacked, and it goes straight to the GL view.
		freshProcess();
		int dialogs = ShadowDialog.getShownDialogs().size();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		assertNotNull(controller.get().mGLView);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void storageNotMountedAsksForItAndOkFinishes() {
		// With the storage removed, start stops at the mount dialog with the wake lock still held,
		// and OK finishes the activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		AlertDialog dialog = lastAlert();
		assertEquals("Please mount the SD card to play.", message(dialog));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void unzipFailureShowsItsDialog() throws Exception {
		// The data path's first folder, made a file so that nothing can be unpacked below it.
		String top = com.minelor.spartanwar.utils.system.DeviceInfo.APP_SUB_PATH.split("/")[1];
		File blocker = new File(Environment.getExternalStorageDirectory(), top);
		blocker.getParentFile().mkdirs();
		// createNewFile returns true only if nothing existed at that path, and mkdirs makes its
		// parent first.
		assertTrue(blocker.createNewFile());
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		// The failure dialog may come some time after setup, so the test waits for it. No GL view
		// is made.
		assertTrue(await(() -> lastAlert() != null));
		assertEquals("Unpacking the game data failed.", message(lastAlert()));
		assertNull(controller.get().mGLView);
	}

	/** The last dialog shown that is an alert, not the unpacking progress. */
	private static AlertDialog lastAlert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			// ProgressDialog extends AlertDialog, so it is excluded by name. The walk runs from
			// newest to oldest, so the most recent alert wins.
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	private static String message(AlertDialog dialog) {
		// An AlertDialog shows its message in the framework view android.R.id.message.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void backAsksTheEngineThenTheExitDialogAndYesReleasesEverything() {
		startGame();
		activity.onBackPressed();
		// Back is first sent to the engine on the GL thread, and the exit dialog is also shown.
		assertTrue(Engine.last("CommonUtils.callLuaOnBackPressed").thread.startsWith("GLThread"));
		AlertDialog exit = lastAlert();
		assertEquals("Yes", exit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertTrue(exit.isShowing());
		// The list is cleared so that afterwards it holds only tasks queued by the exit.
		GlQueue.queued.clear();
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertNull(GameActivity.gameActivity);
		assertNull(GameActivity.gameHandler);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// ShadowProcess records the kill of this pid without ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// The GL thread may end before it runs the releases queued last, so the queue is read.
		assertTrue(GlQueue.queued.stream().anyMatch(name -> name.startsWith(ChatUtils.class.getName())));
	}

	/** Notes the class of every task queued on a GL view, then queues it as usual (robolectric.properties names it). */
	@Implements(GLSurfaceView.class)
	public static class GlQueue extends ShadowGLSurfaceView {
		/**
		 * Static so the test can read it without the shadow instance, and copy-on-write because
		 * main and GL threads add to it while the test reads.
		 */
		static final List<String> queued = new CopyOnWriteArrayList<>();
		/**
		 * The GLSurfaceView this shadow is attached to.
		 */
		@RealObject GLSurfaceView real;

		@Implementation
		protected void queueEvent(Runnable r) {
			queued.add(r.getClass().getName());
			// Calls the real method through the reflector's direct path, skipping this shadow, so
			// the task is still queued and the call does not loop back here.
			reflector(Direct.class, real).queueEvent(r);
		}

		@ForType(GLSurfaceView.class)
		interface Direct {
			@org.robolectric.util.reflector.Direct
			void queueEvent(Runnable r);
		}
	}

	@Test
	public void backgroundPausesAndForegroundResumes() throws Exception {
		startGame();
		activity.enableAccelerometer(true, 60);
		// The private-field listener is read by reflection so the test can check that it is
		// registered and unregistered.
		SensorEventListener listener = ReflectionHelpers.getField(activity, "m_sensorEventListener");
		ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		NotificationUtils.addLocalPush("Your walls are built", 60);
		NotificationUtils.setLocalPushSwitch("BUILD", true);

		// Screen off arrives before pause, in the same order a device sends them.
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		controller.pause().stop();
		waitGl();
		// Pause reaches the engine once, on the GL thread. It also unregisters the sensor listener
		// and starts LocalNotificationService for the pending local push.
		assertEquals(1, Engine.count("CommonUtils.callLuaOnPause"));
		assertTrue(Engine.last("CommonUtils.callLuaOnPause").thread.startsWith("GLThread"));
		assertFalse(sensors.hasListener(listener));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().anyMatch(
				intent -> intent.getComponent() != null && LocalNotificationService.class.getName().equals(intent.getComponent().getClassName())));

		controller.restart().resume();
		waitGl();
		// The count is 2: one resume from the first start and one from this one. Resuming also
		// stops LocalNotificationService and registers the listener again.
		assertEquals(2, Engine.count("CommonUtils.callLuaOnResume"));
		assertEquals(LocalNotificationService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(sensors.hasListener(listener));
	}

	@Test
	public void accelerometerReachesTheEngineInG() {
		startGame();
		SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(manager);
		activity.enableAccelerometer(true, 60);
		SensorEventListener listener = ReflectionHelpers.getField(activity, "m_sensorEventListener");
		assertTrue(sensors.hasListener(listener));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {9.81f, 0f, -4.9f}).build());
		Object[] g = Engine.last("GL2JNILib.accelerometerEvent").args;
		// Readings are divided by 9.81, and x and z are negated. 9.81 gives -1, and -4.9/9.81 ≈
		// -0.4995 gives 0.5 within 0.01, while y's 0 stays 0.
		assertEquals(-1.0f, (float) g[0], 0.01f);
		assertEquals(0f, (float) g[1], 0.01f);
		assertEquals(0.5f, (float) g[2], 0.01f);
		// Disabling the accelerometer unregisters the same listener.
		activity.enableAccelerometer(false, 60);
		assertFalse(sensors.hasListener(listener));
	}
}
