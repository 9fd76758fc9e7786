/*
 * Creates, hides, moves and destroys the one WebView kept in mWebView. createWebView first tears
 * down any earlier view. It then adds a new view to the game layout, scaling size and margins by
 * DeviceInfo's width and height factors, and reports each link the user follows to the engine.
 * hide, move and destroy do nothing while no view exists.
 */
package com.minelor.spartanwar.utils.webview;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

/**
 * One web view over the game layout, placed in game coordinates scaled like TextInput's. Every
 * method runs on the UI thread.
 */
public class WebViewUtils {
	private final static String TAG = "WebViewUtils";

	/**
	 * Holds at most one view. It is null before the first create and after destroyWebView.
	 */
	private static WebView mWebView = null;

	public static void createWebView(String url, int x, int y, int w, int h) {
		DebugUtil.LogDebug(TAG, String.format("createWebView %s at %d,%d size %dx%d", url, x, y, w, h));
		destroyWebView();
		mWebView = new WebView(GameActivity.gameActivity);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String linkUrl) {
				// The engine hears of every link the user follows, on the GL thread.
				CommonUtils.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						CommonUtils.callLuaHandleWebViewURL(linkUrl);
					}
				});
				// Returning false lets the WebView load the link itself. The engine is only told
				// about it.
				return false;
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) (w * DeviceInfo.getWidthScale()), (int) (h * DeviceInfo.getHeightScale()));
		lp.leftMargin = (int) (x * DeviceInfo.getWidthScale());
		lp.topMargin = (int) (y * DeviceInfo.getHeightScale());
		GameActivity.gameActivity.getGameLayout().addView(mWebView, lp);
		mWebView.loadUrl(url);
	}

	public static void openWebview(String url, int x, int y, int w, int h) {
		createWebView(url, x, y, w, h);
	}

	public static void hideWebView(boolean hide) {
		if (mWebView != null) {
			mWebView.setVisibility(hide ? View.GONE : View.VISIBLE);
		}
	}

	public static void moveWebView(int x, int y) {
		if (mWebView != null) {
			// The cast holds because createWebView always adds the view with
			// RelativeLayout.LayoutParams. Only the margins change, so the size stays as created.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
			lp.leftMargin = (int) (x * DeviceInfo.getWidthScale());
			lp.topMargin = (int) (y * DeviceInfo.getHeightScale());
			mWebView.setLayoutParams(lp);
		}
	}

	public static void destroyWebView() {
		if (mWebView != null) {
			// The view is taken out of the layout before destroy(), and the field is cleared so
			// that later calls see no view.
			GameActivity.gameActivity.getGameLayout().removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}
	}
}
