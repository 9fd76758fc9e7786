package com.minelor.spartanwar.utils.input;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.minelor.spartanwar.GameTestBase;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.stubs.engine.Engine;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TextInputTest extends GameTestBase {
	private TextInput input;
	private volatile Throwable failure;

	interface EngineCall {
		void run() throws Exception;
	}

	/** Runs a call as the engine makes it: on its own thread, while the main looper idles. */
	private void engine(EngineCall call) {
		AtomicBoolean done = new AtomicBoolean();
		new Thread(() -> {
			try {
				call.run();
			} catch (Throwable e) {
				failure = e;
			}
			done.set(true);
		}, "engine").start();
		assertTrue(await(done::get));
		if (failure != null) {
			throw new AssertionError(failure);
		}
	}

	private EditText show(String type, String keyboardType, String content) {
		engine(() -> {
			input = new TextInput("name", type, keyboardType, content, 0, 0, 100, 20, true, -1, -1, -1);
			input.show();
		});
		return TextInput.mEditText;
	}

	private void assertEnded(EditText field, int times) {
		assertEquals(View.INVISIBLE, field.getVisibility());
		assertEquals(times, Engine.count("TextInput.jniEndEditing"));
		assertEquals(times, Engine.count("TextInput.jniNotifyKeyboardHidden"));
	}

	@Test
	public void showAskTheEngineForEachEditAndEnterEnds() {
		startGame();
		EditText field = show("TextField", "EmailAddress", "ab");
		assertSame(activity.getGameLayout(), field.getParent());
		assertEquals(View.VISIBLE, field.getVisibility());
		assertEquals("ab", field.getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field.getInputType());
		assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
		assertEquals(1, Engine.count("TextInput.jniBeginEditing"));

		field.append("c");
		Engine.Call ask = Engine.last("TextInput.jniChangeCharacter");
		assertEquals(Arrays.asList("c", 2, 1), Arrays.asList(ask.args));
		assertTrue(ask.thread.startsWith("GLThread"));
		assertEquals(1, Engine.count("TextInput.jniDidChange"));
		assertEquals("abc", input.getText());

		Engine.changeCharacterAnswer = false;
		field.append("d");
		assertEquals("abc", field.getText().toString());
		Engine.changeCharacterAnswer = true;
		input.setMaxLength(3);
		field.append("e");
		assertEquals("abc", field.getText().toString());
		assertEquals(1, Engine.count("TextInput.jniDidChange"));

		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEnded(field, 1);
	}

	@Test
	public void doneBackAndHideEndEditingButEnterInAMultiLineFieldDoesNot() {
		startGame();
		EditText field = show("TextView", "NumberPad", "");
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_MULTI_LINE, field.getInputType());
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(View.VISIBLE, field.getVisibility());
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEnded(field, 1);

		show("TextField", "", "");
		activity.getGameLayout().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEnded(field, 2);

		show("TextField", "", "");
		engine(() -> input.hide());
		assertEnded(field, 3);
		assertEquals("engine", Engine.last("TextInput.jniEndEditing").thread);
	}

	@Test
	public void textCursorPositionSizeAndClipboard() {
		startGame();
		EditText field = show("TextField", "", "");
		engine(() -> {
			input.setText("hello");
			input.addText("!");
			input.setPos(10, 20);
			input.setSize(100, 30);
		});
		idle();
		assertEquals("hello!", field.getText().toString());
		assertEquals("hello!", input.getText());
		engine(() -> input.setCursorPosition(2));
		idle();
		assertEquals(2, input.getCursorPosition());

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) field.getLayoutParams();
		assertEquals((int) (10 * DeviceInfo.getWidthScale()), lp.leftMargin);
		assertEquals((int) (20 * DeviceInfo.getHeightScale()), lp.topMargin);
		assertEquals((int) (100 * DeviceInfo.getWidthScale()), lp.width);
		assertEquals((int) (30 * DeviceInfo.getHeightScale()), lp.height);

		TextInput.copyStr("copied");
		assertEquals("copied", activity.getSystemService(ClipboardManager.class).getText().toString());
	}

	@Test
	public void keyboardHeightFollowsTheVisibleFrame() {
		startGame();
		List<String> seen = new ArrayList<>();
		SoftKeyboardUtil.SetOnSoftKeyboardChangeListener((height, visible) -> seen.add(height + " " + visible));
		SoftKeyboardUtil.observeSoftKeyboard(activity);
		View decor = activity.getWindow().getDecorView();
		int full = decor.getHeight();
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		display.setHeight(full - 200);
		decor.getViewTreeObserver().dispatchOnGlobalLayout();
		display.setHeight(full);
		decor.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(Arrays.asList("200 true", "0 false"), seen);
		assertEquals(200, SoftKeyboardUtil.getKeyboardHeight());
	}
}
