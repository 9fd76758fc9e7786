/*
 * Connects a native game engine's text field to one Android EditText that all instances share and
 * that is laid over the game layout. The constructor schedules setup on the UI thread, and show()
 * blocks on this instance's monitor until that setup signals completion. Each user edit is
 * forwarded to native code on the GL thread through queueEvent, and the UI thread waits on a lock
 * object until native code answers. If native code rejects an edit, or the text grows past
 * maxLength, the previous text is put back. Done, Enter or the IME back key ends editing natively
 * and hides the field, while static init() and purge() create and release the shared services.
 */
package com.minelor.spartanwar.utils.input;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.R;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.spartanwar.utils.view.MyRelativeLayout;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the listeners that setEditListener installs on the shared field and releaseSelf
 * removes, so edit events reach whichever instance last ran show().
 */
public class TextInput implements TextView.OnEditorActionListener,
		TextWatcher, View.OnFocusChangeListener, View.OnKeyListener,
		MyRelativeLayout.IMEBackKeyListener {
	private static final String TAG = "TextInput";
	private static final int FIXED_FONT_SIZE = 22;
	/**
	 * Field height as a fraction of screen height, applied in initInput; on a 1080 px tall screen
	 * a one-line field gets (int)(1080/7) = 154 px and a multi-line field gets 270 px.
	 */
	private static final float FIXED_ONELINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 1.0f / 7f;
	private static final float FIXED_MULTILINE_LINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 1.0f / 4f;
	/**
	 * Used by setFontSize: a size of 30 with a height scale of 1.5 becomes 30 * 2/3 * 1.5 = 30.
	 */
	private static final float FONTSIZE_IOS_TO_ANDROID_SCALE = 2.0f / 3.0f;
	private static final float SHOW_KEYBOARD_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 2.0f / 3.0f;
	private static final boolean DEBUG = false;
	private static final boolean USE_EXTRA_BOTTOM_PADDING = false;
	private static final int EXTRA_BOTTOM_PADDING = 15;
	private static final boolean USE_SYS_DEFAULT_KEYBOARD_ADJUST = false;
	private static final boolean USE_COMPATIBLE_MODE_NO_MOVE = true;

	private static final int COLOR_ALPHA = 0x77ffffff;
	private static final int COLOR_OPAQUE = 0xffffffff;

	private static final boolean DEBUG_INIT_INFO = false;
	private static final boolean DEBUG_TEXT_INPUT = false;
	private static final boolean DEBUG_KEYBOARD_ACTION = false;
	private static final boolean DEBUG_EDIT_ACTION = false;

	/**
	 * Set by the constructor's setup runnable and waited on by show() through this instance's
	 * monitor.
	 */
	private volatile boolean isInitComplete = false;
	private String mInputName = null;
	private boolean isMultiLine = false;
	/**
	 * Static, so every TextInput drives the same IME manager and the same EditText; the field is
	 * created lazily in initInput and removed by purge.
	 */
	public static InputMethodManager imeManager = null;
	public static EditText mEditText = null;

	public static Timer keyboardTimer = null;
	public static TimerTask keyboardTimerTask = null;
	/**
	 * Start offset of the last change reported by onTextChanged, not the live selection.
	 */
	private int mCursorPosition = 0;
	/**
	 * Handshake flags: isNativeComplete marks GL-thread work as finished and isUIComplete marks
	 * UI-thread work as finished; each waiting loop clears its flag before posting work so it
	 * cannot see an old true.
	 */
	private volatile boolean isNativeComplete = false;
	private volatile boolean isUIComplete = false;
	private volatile boolean isEndEditing = false;
	private boolean isFromShowKeyboard = false;
	private boolean isFromSetSize = false;
	/**
	 * Static gate checked by every listener callback; releaseSelf clears it before detaching
	 * listeners.
	 */
	public static boolean isShowing = false;
	private boolean enabled = true;
	private static ClipboardManager clipManager;
	private static final int ADD_LISTENER_DELAY = 500;
	/**
	 * A value of 0 or less means no length limit.
	 */
	private int maxLength = 0;
	/**
	 * Last accepted text and the point revertText restores to; getText returns this value rather
	 * than the field contents.
	 */
	private volatile String currentTxt = "";
	/**
	 * Set only while revertText rewrites the Editable, so that rewrite does not re-enter the
	 * watcher callbacks.
	 */
	private boolean isFromSelfRevert = false;
	/**
	 * new String creates a distinct object instead of the interned literal, so each lock object
	 * here has its own monitor.
	 */
	private String textInputBlock = new String("");

	@SuppressWarnings("deprecation")
	public TextInput(final String inputName, String type,
			String keyboardType, final String content, final int x,
			final int y, final int w, final int h, final boolean enable,
			final int alpha, final int fontSize, final int fontColor)
			throws InterruptedException {
		isInitComplete = false;
		// When the shared field is still visible, setup runs on the game handler after 1000 ms;
		// otherwise it runs on the UI thread. Either way the constructor returns before setup has
		// run.
		if (mEditText != null
				&& mEditText.getVisibility() != View.INVISIBLE) {
			GameActivity.gameHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					synchronized (TextInput.this) {
						isShowing = false;
						initInput(inputName, type, keyboardType, content,
								x, y, w, h, enable, alpha, fontSize,
								fontColor);
						// The notify wakes a show() blocked waiting for setup on this instance.
						isInitComplete = true;
						TextInput.this.notify();
					}
				}
			}, 1000);
		} else {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				public void run() {
					synchronized (TextInput.this) {
						isShowing = false;
						initInput(inputName, type, keyboardType, content,
								x, y, w, h, enable, alpha, fontSize,
								fontColor);
						isInitComplete = true;
						TextInput.this.notify();
					}
				}
			});
		}
	}

	/**
	 * Must run before any instance is built or copyStr is called, since both use the managers
	 * stored here.
	 */
	public static void init() {
		imeManager = (InputMethodManager) GameActivity.gameActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		clipManager = (ClipboardManager) GameActivity.gameActivity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		TextInput.initJNI();
		SoftKeyboardUtil.observeSoftKeyboard(GameActivity.gameActivity);

	}

	/**
	 * Applies the name, enable flag, field type, content and keyboard type, and leaves the field
	 * disabled until show() enables it.
	 */
	private void initInput(String inputName, String type, String keyboardType,
			String content, int x, int y, int w, int h, boolean enable,
			int alpha, int fontSize, int fontColor) {
		mInputName = inputName;
		this.enabled = enable;
		// "TextView" makes the field multi-line; any other type leaves isMultiLine at its false
		// default.
		if (type.equals("TextView")) {
			isMultiLine = true;
		}
		// use constant value to init height
		float screenHeight = DeviceInfo.getScreenHeight();
		int height = (int) ((isMultiLine ? FIXED_MULTILINE_LINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO
				: FIXED_ONELINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO) * screenHeight);
		// On first use the field is created invisible at the top-left, full screen width; on later
		// calls only its height is reset.
		if (mEditText == null) {
			mEditText = new EditText(GameActivity.gameActivity);
			mEditText.setVisibility(View.INVISIBLE);
			mEditText.setPadding(2, 0, 2, 0);
			mEditText.setGravity(Gravity.LEFT | Gravity.TOP);
			// The SDK comparisons mean level 14+ hides the navigation bar, 16+ also goes
			// fullscreen and 19+ adds sticky immersive mode.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				int viewFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					viewFlag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
				}
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
					viewFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				}
				mEditText.setSystemUiVisibility(viewFlag);
			}

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					DeviceInfo.getScreenWidth(), height);
			lp.leftMargin = 0;
			lp.topMargin = 0;
			GameActivity.gameActivity.getGameLayout().addView(mEditText, lp);
			// IME_ACTION_DONE routes the keyboard's action key to onEditorAction, and
			// NO_EXTRACT_UI stops the IME from replacing the game view with its own fullscreen
			// editor.
			mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE
					| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mEditText.setBackgroundResource(R.drawable.edit_text_shape);
			mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, FIXED_FONT_SIZE);
			mEditText.setTextColor(Color.BLUE);
		} else {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEditText
					.getLayoutParams();
			lp.height = height;
			mEditText.setLayoutParams(lp);
			mEditText.setTextColor(Color.BLUE);
		}
		mEditText.setEnabled(false);
		mEditText.setText(content);
		// Seeds the restore point so a rejected first edit brings back the initial content.
		currentTxt = content;
		setKeyboardType(keyboardType);
		mEditText.setTextColor(Color.BLACK);

	}

	/**
	 * Puts alpha in the top byte over white; alpha 0x80 gives 0x80FFFFFF, and a negative value
	 * leaves the background unchanged.
	 */
	private void setAlpha(int alpha) {
		if (alpha >= 0) {
			mEditText.setBackgroundColor(alpha << 24 | 0x00FFFFFF);
		}
	}

	/**
	 * setTextSize(float) takes sp units; a negative size leaves the font unchanged.
	 */
	private void setFontSize(int size) {
		if (size >= 0) {
			// change size from IOS to Android
			float changedSize = size * FONTSIZE_IOS_TO_ANDROID_SCALE
					* DeviceInfo.getHeightScale();
			mEditText.setTextSize(changedSize);
		}
	}

	private void setFontColor(int color) {
		if (color >= 0)
			mEditText.setTextColor(color);
	}

	/**
	 * Null, empty, unknown, "ASCIICapable" and "NamePhonePad" all give plain text; the multi-line
	 * flag is ORed in last, whatever the keyboard type.
	 */
	private void setKeyboardType(String keyboardType) {
		int type = InputType.TYPE_CLASS_TEXT;
		if (keyboardType == null || keyboardType.length() < 1) {
			type = InputType.TYPE_CLASS_TEXT;
		} else if (keyboardType.equals("ASCIICapable")) {
			type = InputType.TYPE_CLASS_TEXT;
		} else if (keyboardType.equals("NumbersAndPunctuation")) {
			type = InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
		} else if (keyboardType.equals("URL")) {
			type = InputType.TYPE_TEXT_VARIATION_URI
					| InputType.TYPE_CLASS_TEXT;
		} else if (keyboardType.equals("NumberPad")) {
			type = InputType.TYPE_CLASS_NUMBER;
		} else if (keyboardType.equals("PhonePad")) {
			type = InputType.TYPE_CLASS_PHONE;
		} else if (keyboardType.equals("NamePhonePad")) {
			type = InputType.TYPE_CLASS_TEXT;
		} else if (keyboardType.equals("EmailAddress")) {
			type = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
					| InputType.TYPE_CLASS_TEXT;
		} else if (keyboardType.equals("Password")) {
			type = InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_CLASS_TEXT;
		} else {
			type = InputType.TYPE_CLASS_TEXT;
		}
		if (isMultiLine) {
			type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		mEditText.setInputType(type);
	}

	/**
	 * Returns false, so the platform's default Done handling still runs after the field is closed.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (isShowing) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				imeManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				closeInputFromUIThread();
			}
		}
		return false;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (isShowing) {
			// Only single-line fields treat Enter as Done, and only on key release, so multi-line
			// fields can still insert a newline; returning true consumes the key.
			if (!isMultiLine && keyCode == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_UP) {
				onEditorAction(mEditText, EditorInfo.IME_ACTION_DONE, event);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	@Override
	public void onIMEBackKeyPressed() {
		imeManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		closeInputFromUIThread();
	}

	/**
	 * Runs on the UI thread and queues native end-editing on the GL thread, then hides the field
	 * and waits; hideBlock.wait releases the monitor, which lets the GL runnable enter and notify.
	 */
	private void closeInputFromUIThread() {
		stopEventListening();
		isEndEditing = true;
		isNativeComplete = false;
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

			@Override
			public void run() {
				synchronized (hideBlock) {
					jniEndEditing();
					jniNotifyKeyboardHidden();
					isNativeComplete = true;
					hideBlock.notify();
				}
			}

		});
		synchronized (hideBlock) {
			releaseSelf();
			GameActivity.gameActivity.onWindowFocusChanged(true);
			while (!isNativeComplete) {
				try {
					hideBlock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}
	}

	private void setEditListener() {
		mEditText.setOnFocusChangeListener(TextInput.this);
		mEditText.setOnKeyListener(TextInput.this);
		mEditText.setOnEditorActionListener(TextInput.this);
		mEditText.addTextChangedListener(TextInput.this);
	}

	/**
	 * One-shot flag check: returns true once after a setSize layout change, then false until the
	 * next setSize.
	 */
	private boolean isUnconcernedAction() {
		boolean returnValue = false;
		if (isFromSetSize) {
			isFromSetSize = false;
			returnValue = true;
		}
		return returnValue;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Runs before each edit, so currentTxt holds the text as it was just before that edit.
		if (isShowing && !isFromSelfRevert) {
			currentTxt = s.toString();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (isShowing && !isFromSelfRevert) {
			mCursorPosition = start;
			try {
				String changedText = "";
				// A count of 0 means characters were removed, sent as "\b". Otherwise everything
				// from start to the end is sent; typing "d" after "abc" sends "d" at 3, and
				// inserting "x" at 0 sends "xabc".
				if (count == 0) {
					changedText = "\b";
				} else {
					changedText = s.toString().substring(start);
				}
				nativeOnTextChanged(changedText, start, count);
			} catch (InterruptedException e) {
				DebugUtil.LogException(TAG, e);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (isShowing && !isFromSelfRevert) {
			try {
				nativeAfterTextChanged(s);
			} catch (InterruptedException e) {
				DebugUtil.LogException(TAG, e);
			}
		}
	}

	private void stopEventListening() {
		GameActivity.gameActivity.getGameLayout().setImeBackKeyListener(null);
	}

	/**
	 * Native code's verdict on the last change; it is cleared before each query so an edit stays
	 * rejected until native code accepts it.
	 */
	private volatile boolean canTextChange = false;

	/**
	 * Blocks the UI thread until jniChangeCharacter has run on the GL thread and stored its
	 * result.
	 */
	private void nativeOnTextChanged(final String str, final int position,
			final int range) throws InterruptedException {
		canTextChange = false;
		isNativeComplete = false;
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

			@Override
			public void run() {
				synchronized (textInputBlock) {
					canTextChange = jniChangeCharacter(str, position, range);
					isNativeComplete = true;
					textInputBlock.notify();
				}
			}

		});
		synchronized (textInputBlock) {
			while (!isNativeComplete) {
				textInputBlock.wait();
			}
		}

	}

	private void nativeAfterTextChanged(final Editable s)
			throws InterruptedException {
		// An edit is accepted only if native code approved it and it fits within maxLength;
		// accepted text becomes the new restore point, and jniDidChange runs synchronously as
		// well.
		if (!canTextChange) {
			revertText(s);
		} else if (maxLength > 0
				&& getStringLengthInUTF8(s.toString()) > maxLength) {
			revertText(s);
		} else {
			currentTxt = s.toString();
			isNativeComplete = false;
			GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

				@Override
				public void run() {
					synchronized (textInputBlock) {
						jniDidChange();
						isNativeComplete = true;
						textInputBlock.notify();
					}
				}

			});
			synchronized (textInputBlock) {
				while (!isNativeComplete) {
					textInputBlock.wait();
				}
			}
		}
	}

	/**
	 * Encodes to UTF-8 and decodes back, returning the decoded char count; "héllo" gives 5, not
	 * its 6 encoded bytes. Returns 0 if the charset is unsupported.
	 */
	private int getStringLengthInUTF8(String s) {
		int len = 0;

		try {
			len = Charset.forName("UTF-8")
					.decode(ByteBuffer.wrap(s.getBytes("UTF-8"))).length();
		} catch (UnsupportedEncodingException e) {
			DebugUtil.LogException(TAG, e);
		}
		return len;
	}

	/**
	 * clear() and append() each fire the watcher again, and the flag makes those nested callbacks
	 * do nothing.
	 */
	private void revertText(Editable s) {
		isFromSelfRevert = true;
		s.clear();
		s.append(currentTxt);
		isFromSelfRevert = false;
	}

	public String getInputName() {
		return mInputName;
	}

	private String showBlock = new String("");

	/**
	 * Must not be called on the thread behind gameHandler, because it blocks until a runnable
	 * posted there has run. Listeners are attached last, so moving the cursor to the end (3 for
	 * "abc") is not reported to native code.
	 */
	public void show() throws InterruptedException {
		synchronized (this) {
			while (!isInitComplete) {
				wait();
			}
		}
		isEndEditing = false;
		isUIComplete = false;
		GameActivity.gameHandler.post(new Runnable() {

			@Override
			public void run() {
				synchronized (showBlock) {
					mEditText.setEnabled(enabled);
					mEditText.requestFocus();
					mEditText.setVisibility(View.VISIBLE);
					mEditText.setSelection(mEditText.getText().toString()
							.length());
					isUIComplete = true;
					showBlock.notify();
				}
			}

		});
		synchronized (showBlock) {
			while (!isUIComplete) {
				showBlock.wait();
			}
		}
		// isShowing is set only after the UI work has finished, so callbacks fired by requestFocus
		// or setSelection are ignored.
		isShowing = true;
		GameActivity.gameActivity.getGameLayout().setImeBackKeyListener(
				TextInput.this);
		imeManager.showSoftInput(mEditText, 0);
		jniBeginEditing();
		setEditListener();
	}

	private String hideBlock = new String("");

	/**
	 * Mirrors show(): the UI runnable detaches and hides the field and keyboard, then the native
	 * end-editing calls run on the calling thread once that runnable has notified.
	 */
	public void hide() throws InterruptedException {
		stopEventListening();
		isEndEditing = true;
		isUIComplete = false;
		GameActivity.gameHandler.post(new Runnable() {

			@Override
			public void run() {
				synchronized (hideBlock) {
					releaseSelf();
					imeManager.hideSoftInputFromWindow(mEditText
							.getWindowToken(), 0);
					isUIComplete = true;
					hideBlock.notify();
					DebugUtil.LogErr(TAG, "hide keyboard call onWindowFocusChanged");
					GameActivity.gameActivity.onWindowFocusChanged(true);
				}
			}

		});
		synchronized (hideBlock) {
			while (!isUIComplete) {
				hideBlock.wait();
			}
			jniEndEditing();
			jniNotifyKeyboardHidden();
		}

	}

	/**
	 * Converts design units to pixels, e.g. w 100 at width scale 1.5 becomes 150. Unlike setPos,
	 * it returns without waiting for the layout change.
	 */
	public void setSize(int w, int h) {
		if (mEditText != null) {
			final int newW = (int) (w * DeviceInfo.getWidthScale());
			final int newH = (int) (h * DeviceInfo.getHeightScale());
			DebugUtil.LogDebug(
					TAG,
					String.format(
							"setSize, w %d, h %d, newW %d, newH %d", w, h,
							newW, newH));
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				public void run() {
					isFromSetSize = true;
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEditText
							.getLayoutParams();
					lp.width = newW;
					lp.height = newH;
					mEditText.setLayoutParams(lp);
				}
			});
		}
	}

	private String setPosBlock = new String("");

	/**
	 * Blocks until the UI thread has applied the new margins; an interrupt is logged and the wait
	 * continues.
	 */
	public void setPos(int x, final int y) {
		final int newX = (int) (x * DeviceInfo.getWidthScale());
		final int newY = (int) (y * DeviceInfo.getHeightScale());
		isUIComplete = false;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (setPosBlock) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEditText
							.getLayoutParams();
					lp.leftMargin = newX;
					lp.topMargin = newY;
					mEditText.setLayoutParams(lp);
					isUIComplete = true;
					setPosBlock.notify();
				}
			}
		});
		synchronized (setPosBlock) {
			while (!isUIComplete) {
				try {
					setPosBlock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}
	}

	/**
	 * Compared with getStringLengthInUTF8 after each accepted edit; 0 turns the check off.
	 */
	public void setMaxLength(int len) {
		maxLength = len;
	}

	public String getText() {
		return currentTxt;
	}

	/**
	 * currentTxt is updated at once, while the field is updated later on the UI thread; if the
	 * field is showing, that setText passes through the watcher and the native round trip.
	 */
	public void addText(final String text) {
		currentTxt += text;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String str = mEditText.getText().toString();
				str += text;
				mEditText.setText(str);
			}
		});
	}

	public void setText(final String text) {
		currentTxt = text;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				mEditText.setText(text);
			}
		});
	}

	public void setCursorPosition(final int pos) {
		if (mEditText != null) {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				public void run() {
					mEditText.setSelection(pos);
				}
			});
		}
	}

	/**
	 * Reads the live selection start, unlike getMCursorPosition, which returns the start of the
	 * last change.
	 */
	public int getCursorPosition() {
		return mEditText.getSelectionStart();
	}

	public int getMCursorPosition() {
		DebugUtil.LogVerbose(TAG, "getMCursorPosition: " + mCursorPosition);
		return mCursorPosition;
	}

	public void setMCursorPosition(int pos) {
		mCursorPosition = pos;
	}

	public void release() {
	}

	/**
	 * Must run on the UI thread. isShowing is cleared first, so callbacks fired by clearFocus or
	 * setEnabled are ignored.
	 */
	private void releaseSelf() {
		isShowing = false;
		mEditText.clearFocus();
		mEditText.setEnabled(false);
		mEditText.setOnFocusChangeListener(null);
		mEditText.setOnKeyListener(null);
		mEditText.setOnEditorActionListener(null);
		mEditText.removeTextChangedListener(this);
		mEditText.setVisibility(View.INVISIBLE);
	}

	// copy the text to the system clipboard
	public static void copyStr(final String text) {
		// Needs init() to have set clipManager, which purge() sets back to null.
		clipManager.setText(text);
	}

	/**
	 * Only the native release is queued to the GL thread; the timer cancels and view removal run
	 * at once on the caller's thread, so this belongs on the UI thread.
	 */
	public static void purge() {
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

			@Override
			public void run() {
				releaseJNI();
			}

		});
		if (keyboardTimerTask != null) {
			keyboardTimerTask.cancel();
			keyboardTimerTask = null;
		}
		if (keyboardTimer != null) {
			keyboardTimer.cancel();
			keyboardTimer.purge();
			keyboardTimer = null;
		}
		if (mEditText != null) {
			GameActivity.gameActivity.getGameLayout().removeView(mEditText);
			mEditText = null;
		}
		imeManager = null;
		clipManager = null;
	}

	private static native void initJNI();

	private static native void releaseJNI();

	public native void jniBeginEditing();

	public native void jniEndEditing();

	public native void jniNotifyKeyboardShown(int x, int y);

	public native void jniNotifyKeyboardHidden();

	/**
	 * The boolean result is treated as native code's accept or reject verdict for the change.
	 */
	public native boolean jniChangeCharacter(final String str,
			final int position, final int range);

	public native void jniDidChange();
}
