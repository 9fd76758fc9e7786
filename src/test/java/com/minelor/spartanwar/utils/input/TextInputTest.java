/*
 * Exercises TextInput on a started game: show() creates and shows the field from engine(), and
 * each test then acts on the returned EditText and checks its visibility, input type, soft
 * keyboard and the engine calls that Engine records. Edits are offered to the engine on the GL
 * thread, which may refuse them, and Enter, IME Done, Back and hide() each end editing by hiding
 * the field and reporting the end.
 */
package com.minelor.spartanwar.utils.input;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.text.InputType.*;
import static android.view.KeyEvent.*;

import android.content.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.*;
import android.widget.*;

import com.minelor.spartanwar.GameTestBase;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.stubs.engine.Engine;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;

import java.util.*;

public class TextInputTest extends GameTestBase {
	private TextInput input;

	/**
	 * Returns the static TextInput.mEditText; the second test keeps the field from its first show
	 * across later show calls, so it relies on that same view being reused.
	 */
	private EditText show(String type, String keyboardType, String content) {
		engine(() -> {
			input = new TextInput("name", type, keyboardType, content, 0, 0, 100, 20, true, -1, -1, -1);
			input.show();
		});
		return TextInput.mEditText;
	}

	/**
	 * Engine counts are cumulative within a test, so times is the running total of ended edits;
	 * the third ending expects 3 end reports and 3 keyboard-hidden reports.
	 */
	private void assertEnded(EditText field, int times) {
		assertEquals(Arrays.asList(View.INVISIBLE, times, times), Arrays.asList(field.getVisibility(),
				Engine.count("TextInput.jniEndEditing"), Engine.count("TextInput.jniNotifyKeyboardHidden")));
	}

	@Test
	public void showAsksTheEngineForEditsAndEnterEnds() {
		startGame();
		EditText field = show("TextField", "EmailAddress", "ab");
		assertSame(activity.getGameLayout(), field.getParent());
		assertEquals(View.VISIBLE, field.getVisibility());
		assertEquals("ab", field.getText().toString());
		assertEquals(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field.getInputType());
		assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
		assertEquals(1, Engine.count("TextInput.jniBeginEditing"));

		field.append("c");
		Engine.Call ask = Engine.last("TextInput.jniChangeCharacter");
		// For "c" appended to "ab" the engine is asked with the text, 2 and 1, which match the old
		// length and the inserted length.
		assertEquals(Arrays.asList("c", 2, 1), Arrays.asList(ask.args));
		assertTrue(ask.thread.startsWith("GLThread"));
		assertEquals(1, Engine.count("TextInput.jniDidChange"));
		assertEquals("abc", input.getText());

		// A false answer refuses "d"; then a max length of 3 refuses "e" even with a true answer,
		// since "abc" is already full, and neither case adds a jniDidChange.
		Engine.changeCharacterAnswer = false;
		field.append("d");
		assertEquals("abc", field.getText().toString());
		Engine.changeCharacterAnswer = true;
		input.setMaxLength(3);
		field.append("e");
		assertEquals("abc", field.getText().toString());
		assertEquals(1, Engine.count("TextInput.jniDidChange"));

		field.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_ENTER));
		assertEnded(field, 1);
	}

	@Test
	public void doneBackAndHideEndButMultiLineEnterDoesNot() {
		startGame();
		EditText field = show("TextView", "NumberPad", "");
		// The TextView type gets the multi-line flag, so Enter does not end editing here; only the
		// Done action does.
		assertEquals(TYPE_CLASS_NUMBER | TYPE_TEXT_FLAG_MULTI_LINE, field.getInputType());
		field.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_ENTER));
		assertEquals(View.VISIBLE, field.getVisibility());
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEnded(field, 1);

		show("TextField", "", "");
		activity.getGameLayout().dispatchKeyEventPreIme(new KeyEvent(ACTION_UP, KEYCODE_BACK));
		assertEnded(field, 2);

		show("TextField", "", "");
		engine(() -> input.hide());
		assertEnded(field, 3);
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
		// The setters reach the view through the main looper, so idle() runs them before the text
		// and cursor are read.
		idle();
		assertEquals("hello!", field.getText().toString());
		engine(() -> input.setCursorPosition(2));
		idle();
		assertEquals(2, input.getCursorPosition());

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) field.getLayoutParams();
		// Game units are scaled by DeviceInfo's factors and truncated by the int cast; with a
		// width scale of 1.5, x 10 becomes a left margin of 15.
		float w = DeviceInfo.getWidthScale(), h = DeviceInfo.getHeightScale();
		assertEquals(Arrays.asList((int) (10 * w), (int) (20 * h), (int) (100 * w), (int) (30 * h)),
				Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));

		TextInput.copyStr("copied");
		assertEquals("copied", activity.getSystemService(ClipboardManager.class).getText().toString());
	}

	@Test
	public void keyboardHeightFollowsTheVisibleFrame() {
		startGame();
		List<String> seen = new ArrayList<>();
		SoftKeyboardUtil.SetOnSoftKeyboardChangeListener((height, visible) -> seen.add(height + " " + visible));
		View decor = activity.getWindow().getDecorView();
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		// A display 200 shorter than the decor reads as a 200 high keyboard, and restoring it
		// reports 0 and hidden; getKeyboardHeight still answers 200 afterwards.
		for (int shrink : new int[] {200, 0}) {
			display.setHeight(decor.getHeight() - shrink);
			decor.getViewTreeObserver().dispatchOnGlobalLayout();
		}
		assertEquals(Arrays.asList("200 true", "0 false"), seen);
		assertEquals(200, SoftKeyboardUtil.getKeyboardHeight());
	}
}
