package com.minelor.spartanwar.utils.input;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyboardUtil {
	private static final String TAG = "SoftKeyboardUtil";
	private static final boolean DEBUG_INFO = false;

	// ---------------------------------------Interface-----------------------------------------//
	public interface OnSoftKeyboardChangeListener
	{
		void onSoftKeyBoardChange(int softKeyboardHeight, boolean visible);
	}
	
	
	private static OnSoftKeyboardChangeListener listener;
	public static void SetOnSoftKeyboardChangeListener(OnSoftKeyboardChangeListener _listener)
	{
		listener = _listener;
	}

	// 记录上一次的键盘高度，判断是否需要重新通知键盘高度
	// 最近一次键盘显示时的键盘高度
	private static int previousKeyboardHeight = -1;
	/**
	 * Last height seen while the keyboard counted as shown; -1 until that first happens.
	 */
	private static int shownKeyboardHeight = -1;
	
	public static void observeSoftKeyboard(final Activity activity)
	{
		final View decorView = activity.getWindow().getDecorView();  
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
		    public void onGlobalLayout() {  

		
			 	// 获取当前窗口的可见区域
			    Rect rect = new Rect(); 
			    decorView.getWindowVisibleDisplayFrame(rect);
			    
			    int displayHeight = rect.bottom - rect.top;  
			    int decorHeight = decorView.getHeight();   
			    // Decor 1920 with a visible frame ending at 1200 gives a keyboard height of 720; a
			    // status bar above the frame does not count.
			    int keyboardHeight = decorHeight - rect.bottom;  
				    
			    // 如果高度是一样的，可以直接忽略掉。
			    if (previousKeyboardHeight != keyboardHeight) { // 当键盘弹出或隐藏并且高度有变化时通知渲染键盘内容
				    // Above 0.8 of the decor visible counts as keyboard hidden. 1200/1920 = 0.625
				    // counts as shown.
				    boolean keyboardHidden = (double)displayHeight/(double)decorHeight > 0.8;
				    if (listener != null) {
				    	listener.onSoftKeyBoardChange(keyboardHeight, !keyboardHidden);
					} 
				    if (!keyboardHidden) { // 键盘显示
			    		shownKeyboardHeight = keyboardHeight;
					}

			    }
			    // Updated on every layout, so the listener hears only height changes.
			    previousKeyboardHeight = keyboardHeight;
		    }  
		});  
	}
	public static int getKeyboardHeight() {
		return shownKeyboardHeight;
	}
}
