package com.minelor.spartanwar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.minelor.stubs.engine.Engine;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the game as its host does (README: `mvn -B test -Dtest=StartGame`): storage mounted, the
 * billing stand-in bound, GameActivity launched and resumed until its data is unpacked and the game
 * runs; then prints the engine stand-in's log and saves the screen to target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame extends GameTestBase {

	@Test
	public void start() throws Exception {
		startGame();
		waitGl();
		System.out.println("Engine calls:");
		for (Engine.Call call : Engine.calls()) {
			System.out.println("  " + call);
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("user.dir"), "target/screenshot.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
