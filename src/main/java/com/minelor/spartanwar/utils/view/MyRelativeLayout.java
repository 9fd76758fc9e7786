package com.minelor.spartanwar.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * The game layout's root. While a listener is set, a Back key that reaches the layout before the
 * input method (the keyboard is up) goes to the listener and is consumed.
 */
public class MyRelativeLayout extends RelativeLayout {

	public interface IMEBackKeyListener {
		void onIMEBackKeyPressed();
	}

	private IMEBackKeyListener imeBackKeyListener = null;

	public MyRelativeLayout(Context context) {
		super(context);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImeBackKeyListener(IMEBackKeyListener listener) {
		imeBackKeyListener = listener;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (imeBackKeyListener != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				imeBackKeyListener.onIMEBackKeyPressed();
			}
			return true;
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
