package com.minelor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.minelor.spartanwar.utils.input.TextInput;

/** The engine stand-in's side of TextInput's native methods (see Engine). */
@Implements(TextInput.class)
public class ShadowTextInput {

	@Implementation
	protected static void initJNI() {
		Engine.record("TextInput.initJNI");
	}

	@Implementation
	protected static void releaseJNI() {
		Engine.record("TextInput.releaseJNI");
	}

	@Implementation
	protected void jniBeginEditing() {
		Engine.record("TextInput.jniBeginEditing");
	}

	@Implementation
	protected void jniEndEditing() {
		Engine.record("TextInput.jniEndEditing");
	}

	@Implementation
	protected void jniNotifyKeyboardShown(int x, int y) {
		Engine.record("TextInput.jniNotifyKeyboardShown", x, y);
	}

	@Implementation
	protected void jniNotifyKeyboardHidden() {
		Engine.record("TextInput.jniNotifyKeyboardHidden");
	}

	@Implementation
	protected boolean jniChangeCharacter(String str, int position, int range) {
		Engine.record("TextInput.jniChangeCharacter", str, position, range);
		return Engine.changeCharacterAnswer;
	}

	@Implementation
	protected void jniDidChange() {
		Engine.record("TextInput.jniDidChange");
	}
}
