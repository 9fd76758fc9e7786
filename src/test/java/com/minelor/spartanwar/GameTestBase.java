/*
 * Makes each Robolectric test start from a fresh app process and launches GameActivity the way a
 * launcher does. Before every test, freshProcess re-runs the static initializers of the project's
 * compiled classes, clears the Engine call log, mounts external storage, registers the billing
 * service and makes sure an accelerometer exists. Subclasses call startGame, then keep threads in
 * step with idle and idleFor on the main looper, waitGl on the GL queue, and engine or
 * startEngineCall for calls made from a separate "engine" thread. Any failure on that thread is
 * kept in engineFailure. await is the shared polling loop that every wait here goes through.
 */
package com.minelor.spartanwar;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.minelor.stubs.engine.Engine;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the game as its host does, each test in a fresh "process". */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

	/**
	 * Both are set only by startGame, so tests that never call it leave them null.
	 */
	protected ActivityController<GameActivity> controller;
	protected GameActivity activity;

	@Before
	public void freshProcess() throws Exception {
		// Runs first so that the values set by the steps below are applied on top of the
		// re-initialised statics rather than being overwritten by them.
		resetStatics();
		Engine.clear();
		Engine.changeCharacterAnswer = true;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BillingServiceStandIn.register();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added only when the sensor manager reports none, so the game finds
		// exactly one either way.
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
	}

	/** A device kills the process after onDestroy: the project's statics start anew. */
	private static void resetStatics() throws Exception {
		ClassLoader loader = GameTestBase.class.getClassLoader();
		URL url = loader.getResource("com/minelor/spartanwar/GameActivity.class");
		// GameActivity.class sits at root/com/minelor/spartanwar/GameActivity.class, so four
		// parent steps (spartanwar, minelor, com, root) reach the classes directory. This works
		// only when classes are plain files, because File(URI) needs a file: URI.
		File root = new File(url.toURI()).getParentFile().getParentFile().getParentFile().getParentFile();
		reset(loader, root, new File(root, "com"));
	}

	private static void reset(ClassLoader loader, File root, File dir) throws Exception {
		for (File file : dir.listFiles()) {
			// A relative path such as "com/minelor/spartanwar/GameActivity.class" becomes the
			// binary name "com.minelor.spartanwar.GameActivity". A nested class file such as
			// "GameActivity$1.class" maps to a name ending "$1", which forName also accepts.
			String path = root.toURI().relativize(file.toURI()).getPath();
			if (file.isDirectory()) {
				reset(loader, root, file);
			} else if (path.endsWith(".class")) {
				Class<?> cls;
				try {
					// Loading with initialize=true goes through the test's class loader. Classes
					// that fail to load or to initialise are skipped rather than failing the
					// set-up.
					cls = Class.forName(path.replace('/', '.').replace(".class", ""), true, loader);
				} catch (Throwable notLoadable) {
					continue;
				}
				if (cls.isEnum() || cls.isInterface()) {
					continue;
				}
				for (Method method : cls.getDeclaredMethods()) {
					// Robolectric's instrumentation moves a class's static initializer into this
					// method, so calling it repeats the static field setup.
					if (method.getName().equals("__staticInitializer__")) {
						ReflectionHelpers.callStaticMethod(cls, "__staticInitializer__");
					}
				}
			}
		}
	}

	protected GameActivity startGame() {
		// MAIN plus LAUNCHER matches the intent a home screen sends.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), GameActivity.class.getName());
		controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
		activity = controller.get();
		// setup() can return before mGLView is assigned, and waitGl and onGl dereference it. await
		// keeps idling the main looper until the view exists.
		await(() -> activity.mGLView != null);
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/** Blocks until every runnable queued on the GL view so far has run. */
	protected void waitGl() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The GL thread runs queued events in order, so countDown runs only after every event
		// queued before it.
		activity.mGLView.queueEvent(done::countDown);
		done.await(10, TimeUnit.SECONDS);
	}

	/**
	 * Lets lambdas that throw checked exceptions be handed to the engine thread.
	 */
	protected interface Call { void run() throws Exception; }

	/**
	 * Written on the engine thread and read on the test thread, so it is volatile. It holds the
	 * last failure seen and is never cleared within a test.
	 */
	protected volatile Throwable engineFailure;

	/** Starts the engine's call on its own thread, a daemon so that a wait that never ends can't hold the run. */
	protected Thread startEngineCall(Call call) {
		Thread engine = new Thread(() -> {
			// Catching Throwable also records AssertionErrors, which would otherwise be lost on
			// this thread.
			try { call.run(); } catch (Throwable e) { engineFailure = e; }
		}, "engine");
		engine.setDaemon(true);
		engine.start();
		return engine;
	}

	/** The engine's call, run to its end. */
	protected void engine(Call call) {
		Thread engine = startEngineCall(call);
		// await idles the main looper while waiting, so an engine call that posts work to the UI
		// thread and waits for it can finish.
		assertTrue(await(() -> !engine.isAlive()));
		assertNull(engineFailure);
	}

	protected static boolean await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// The main looper only runs posted work when idled, so each round lets UI work queued
			// by other threads proceed.
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps polling until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		// The condition is checked once more, so a condition met exactly at the deadline still
		// counts.
		return condition.getAsBoolean();
	}
}
