/*
 * Runs one HTTP request per instance for a script layer reached through native methods. The caller
 * sets the mode, timeout, headers, method, format, path and body, then calls start. start runs the
 * request on its own named thread and arms an optional timeout timer. The worker sends the body,
 * stores cookies and reads the reply, falling back to the error stream and unwrapping gzip.
 * Depending on requestMode, the reply is either buffered in memory or streamed to localPath.
 * Results, progress and errors are queued on the GL view so the native callbacks run on that
 * thread. The volatile flags isTimeout, isFinished and isCanceled are shared between the worker,
 * the timer thread and callers. init must run before any constructor.
 */
package com.minelor.spartanwar.utils.network;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.R;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

public class ExtHttpConnection {
	private static final String TAG = "ExtHttpConnection";
	/**
	 * Zero means download requests get no timer at all, because startTimeoutTimer only schedules a
	 * timer for positive values.
	 */
	private static final int DOWNLOAD_TIMEOUT = 0;
	
	/**
	 * Of these switches, the shown code reads only DEBUG_INIT_INFO, which gates the configuration
	 * log lines in the setters.
	 */
	private static final boolean DEBUG_INIT_INFO = true;
	private static final boolean DEBUG_NET_INFO = false;
	private static final boolean DEBUG_CONNECTION_STATE = false;
	private static final boolean DEBUG_CONNECTION_DATA = false;
	private static final boolean DEBUG_JNI = false;
	/**
	 * Set in the constructor from the URL; when true, the init and configuration logging is
	 * skipped for requests whose URL contains chats/get_message.
	 */
	private boolean isChatMessage = false;
	
	/**
	 * Shared by all instances: its cookies are applied to each new connection and updated from
	 * Set-Cookie replies. init creates it and purge clears it, so a constructor called outside
	 * that window dereferences null.
	 */
	private static MyCookieManager cookieManager;
	
	private HttpURLConnection mConnection;
	private String connectionName = "";
	
	/**
	 * Set only by cancle; read by callLuaErrorCallback, where it decides only whether the failure
	 * is logged.
	 */
	private volatile boolean isCanceled = false;
	/**
	 * Set by cancelTimeOut once the request ends; the timer task checks it so it does nothing
	 * after completion.
	 */
	private volatile boolean isFinished = false;
	
	private RequestMode requestMode = RequestMode.EXT_HTTP_MODE_NORMAL;
	private RequestFormat requestFormat = RequestFormat.EXT_HTTP_UNKNOWN;
	private String localPath;
	/**
	 * Filled from getResponseCode on the worker thread and passed to every result callback; it
	 * stays 0 if the request fails before a response code is read.
	 */
	private int statusCode = 0;
	
	private boolean hasAuthCallBack = false;
	private boolean hasProgressCallBack = false;
	private boolean hasCommonCallBack = false;
	
	/**
	 * Replaced only when the method is POST; start sends it only if doOutput is set and it is
	 * non-empty.
	 */
	private String body = "";
	
	private int timeoutMillisecs = 0;
	private Timer timeoutTimer = null;
	private TimerTask timeoutTask = null;
	/**
	 * Set by the timer task; the read loops then stop at the next chunk and skip their completion
	 * callbacks, so only the timeout error reaches the script.
	 */
	private volatile boolean isTimeout = false;
	
	/**
	 * Must run before any constructor, which uses the cookie manager created here.
	 */
	public static void init() {
		cookieManager = new MyCookieManager();
		initJNI();
	}
	
	public ExtHttpConnection(final String url, final String nameString) {
		String urlString = formatUrl(url);
		try {
			mConnection = (HttpURLConnection) new URL(urlString).openConnection();
			mConnection.setUseCaches(false);
			cookieManager.setCookies(mConnection);
			connectionName = nameString;
			// Substring match on the formatted URL, so "host/chats/get_message?id=1" counts as a
			// chat request.
			isChatMessage = urlString.indexOf("chats/get_message") >= 0;
			if (!isChatMessage) {
				DebugUtil.LogInfo(TAG, String.format("Init Connection with URL: %s, Name: %s", urlString, nameString));
			}
		} catch (MalformedURLException e) {
			// On either failure the error goes to native code through jniLuaLError and mConnection
			// stays null.
			DebugUtil.LogException(TAG, e);
			jniLuaLError(e.getMessage());
		} catch (IOException e) {
			DebugUtil.LogException(TAG, e);
			jniLuaLError(e.getMessage());
		}
	}
	
	private static String formatUrl(final String url) {
		if (url.startsWith("http://")
				|| url.startsWith("https://")
				|| url.startsWith("market://")
				|| url.startsWith("amzn://")) {
			return url;
		}
		return String.format("http://%s", url);
	}
	
	public void setRequestMode(int mode) {
		requestMode = RequestMode.valueOf(mode);
		if (DEBUG_INIT_INFO && !isChatMessage) {
			DebugUtil.LogInfo(TAG, "Connection Set Mode: " + requestMode.name());
		}
	}
	
	/**
	 * The result depends on requestMode, so setRequestMode has to be called first. Download mode
	 * keeps 0, and 0 means startTimeoutTimer never schedules a timer.
	 */
	public void setTimeOut(double seconds) {
		switch (requestMode) {
		case EXT_HTTP_MODE_NOT_ENCRYPT:
		case EXT_HTTP_MODE_NORMAL:
			timeoutMillisecs = (int) (seconds * 1000);
			break;
		case EXT_HTTP_MODE_DOWNLOAD:
			timeoutMillisecs = DOWNLOAD_TIMEOUT;
			break;
		default:
			break;
		}
		if (DEBUG_INIT_INFO && !isChatMessage) {
			DebugUtil.LogInfo(TAG, "Connection Set timeout: " + seconds);
		}
	}
	
	public void setHeaderValue(final String field, final String value) {
		if (DEBUG_INIT_INFO && !isChatMessage) {
			DebugUtil.LogInfo(TAG, String.format("Connection Set Header: %s, Value: %s", field, value));
		}
		mConnection.setRequestProperty(field, value);
	}
	
	public void setRequestMethod(final String method) {
		try {
			// The method is upper-cased, so "post" becomes "POST"; setRequestBody compares against
			// "POST" and must therefore be called after this. A ProtocolException is only printed,
			// and the previous method stays in place.
			mConnection.setRequestMethod(method.toUpperCase());
			if (DEBUG_INIT_INFO && !isChatMessage) {
				DebugUtil.LogInfo(TAG, "Connection set method: " + method.toUpperCase());
			}
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
	}
	
	public void setRequsetFormat(int format) {
		requestFormat = RequestFormat.valueOf(format);
		if (DEBUG_INIT_INFO && !isChatMessage) {
			DebugUtil.LogInfo(TAG, "Connection Set Format: " + requestFormat.name());
		}
	}
	
	public void setLocalPath(final String path) {
		localPath = path;
		if (DEBUG_INIT_INFO && !isChatMessage) {
			DebugUtil.LogInfo(TAG, "Connection Set LocalPath: " + localPath);
		}
	}
	
	/**
	 * Bodies for any method other than POST are dropped without notice. For POST, fixed-length
	 * streaming is set to the body's byte count, so "a=1" sends a 3-byte Content-Length with no
	 * chunking.
	 */
	public void setRequestBody(final String body) {
		if (mConnection.getRequestMethod().equals("POST")) {
			mConnection.setDoOutput(true);
			mConnection.setFixedLengthStreamingMode(body.getBytes().length);
			this.body = body;
			if (DEBUG_INIT_INFO && !isChatMessage) {
				DebugUtil.LogInfo(TAG, String.format("Connection set body: %s, length: %d", body, body.getBytes().length));
			}
		}
	}
		
	/**
	 * Disconnects the underlying connection; the flag set afterwards only changes whether
	 * callLuaErrorCallback logs the failure.
	 */
	public void cancle() {
		mConnection.disconnect();
		DebugUtil.LogWarn(TAG, String.format("Canceling connection: Method: %s, URL: %s",
				mConnection.getRequestMethod(),
				mConnection.getURL().toExternalForm()));
		isCanceled = true;		
	}
	
	public boolean isCanceled() {
		return isCanceled;
	}
	
	public boolean isFinished() {
		return isFinished;
	}

	public void setHasAuthCallBack(boolean bHas) {
		hasAuthCallBack = bHas;
	}
	
	/**
	 * When true, each read loop queues a progress callback after every chunk.
	 */
	public void setHasProgressCallBack(boolean bHas) {
		hasProgressCallBack = bHas;
	}
	
	/**
	 * Gates every completion and error callback; without it, replies are still read but nothing is
	 * delivered to the script.
	 */
	public void setHasCommonCallBack(boolean bHas) {
		hasCommonCallBack = bHas;
	}
	
	/**
	 * Request headers must be set before connect, so Connection: close and the two device ID
	 * headers are added here, before the thread starts. Every setter must likewise be called
	 * before start. The timer is armed right after the thread starts, so one period covers
	 * connecting, uploading and reading.
	 */
	public void start() {
		// The Connection: close header is only added on API levels above HONEYCOMB_MR2.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			mConnection.setRequestProperty("Connection", "close");
		}
		setHeaderValue("AndroidID", DeviceInfo.getAndroidId());
		setHeaderValue("DeviceID", DeviceInfo.getDeviceId());
		new Thread(connectionName) {

			@Override
			public void run() {

				try {
					mConnection.connect();
					int contentLength;
					// The body is written only when setRequestBody accepted it, which set
					// doOutput, and it is non-empty.
					if (mConnection.getDoOutput() && body.length() > 0) {
						BufferedWriter out = new BufferedWriter(
								new OutputStreamWriter(mConnection.getOutputStream(), "UTF-8"));
						out.write(body);
						out.flush();
						out.close();
					}
					// getContentLength gives -1 when the length is unknown; the progress helpers
					// then report 0 percent.
					contentLength = mConnection.getContentLength();
					statusCode = mConnection.getResponseCode();
					
					if (mConnection.getHeaderField("Set-Cookie") != null) {
						cookieManager.storeCookies(mConnection);
					}
					
					InputStream in = null;
					try {
						in = mConnection.getInputStream();
					} catch (Exception e) {
						// Non-2xx responses only expose their body through the error stream
						in = mConnection.getErrorStream();
					}
					
					if (in != null) {
						String encodingString = mConnection.getContentEncoding();
						// The match is case-insensitive, so a Content-Encoding of "GZIP" is also
						// unwrapped before reading.
						if (encodingString != null && encodingString.toLowerCase().contains("gzip")) {
							in = new GZIPInputStream(in);
						}
					} else {
						// When neither stream is available, this exception is handled by the catch
						// below and reported like any other failure.
						throw new RuntimeException("Connection Content Null");
					}
					
					BufferedInputStream bis = new BufferedInputStream(in);
					switch (requestMode) {
					case EXT_HTTP_MODE_NOT_ENCRYPT:
					case EXT_HTTP_MODE_NORMAL:
						dealNormalModeConnection(contentLength, bis);
						break;
					case EXT_HTTP_MODE_DOWNLOAD:
						dealDownloadModeConnection(contentLength, bis);
						break;
					// Any other mode leaves the reply unread and fires no callback.
					default:
						break;
					}	
				} catch (Exception e) {
					// If the timer already fired, it has reported the error itself, so this branch
					// is skipped and no second error callback is sent. Otherwise the timer is
					// cancelled first so it cannot fire later.
					if (!isTimeout) {
						cancelTimeOut();
						if (hasCommonCallBack) {
							callLuaErrorCallback(e.getMessage());
						}
					}
					DebugUtil.LogException(TAG, e);					
				}
			}

		}.start();
		startTimeoutTimer();
	}
	
	/**
	 * Buffers the whole reply in 1024-byte reads. With progress enabled, each read sends a copy of
	 * all bytes received so far.
	 */
	private void dealNormalModeConnection(int contentLength, InputStream in) throws IOException {
		ByteArrayOutputStream bos  = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int nRead = 0;
		// The loop ends at end of stream or once the timer has fired; a timed-out reply is dropped
		// without a completion callback.
		while ((nRead = in.read(buffer)) != -1 && !isTimeout) {
			bos.write(buffer, 0, nRead);
			if (hasProgressCallBack) {
				callLuaProgressCallback(bos.toByteArray(), contentLength);	
			}
		}
		if (!isTimeout) {
			cancelTimeOut();
			if (hasCommonCallBack) {
				// The format is detected from Content-Type only if the caller left it unknown; an
				// explicit format is kept.
				if (requestFormat.equals(RequestFormat.EXT_HTTP_UNKNOWN)) {
					detectRequestFormat(mConnection.getHeaderField("Content-Type"));
				}
				dealWithContent(bos.toByteArray());
			}
		}
		bos.close();	
		in.close();
	}
	
	/**
	 * Creates any missing parent directories and the file, then streams the reply in 10 KB chunks.
	 * FileOutputStream truncates the file, so old content is overwritten. Progress callbacks here
	 * pass a running byte count with an empty array.
	 */
	private void dealDownloadModeConnection(int contentLength, InputStream in) throws IOException {
		File outputFile = new File(localPath);
		File parentFile = outputFile.getParentFile();
		
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		if (!outputFile.exists()) {
			outputFile.createNewFile();
		}
		BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
		byte[] buffer = new byte[1024 * 10];
		int bufferedDataLength = 0;
		int len = 0;		
		try {
			while ((len = in.read(buffer)) != -1 && !isTimeout) {
				bufferedDataLength += len;
				outputStream.write(buffer, 0, len);			
				if (hasProgressCallBack) {
					callLuaProgressCallback(bufferedDataLength, contentLength);	
				}
			}		
		} finally {
			// The file is closed even when a read throws; the exception then reaches the catch in
			// start.
			outputStream.close();
		}
		in.close();
		if (!isTimeout) {
			cancelTimeOut();
			if (hasCommonCallBack && !isTimeout) {
				callLuaDownloadCallback();
			}			
		}
	}
	/**
	 * No timer is created when timeoutMillisecs is 0 or less, for example in download mode or when
	 * setTimeOut was never called. The daemon Timer runs the task once after the delay, and the
	 * task acts only if isFinished is still false.
	 */
	private void startTimeoutTimer() {
		if (timeoutMillisecs > 0) {
			timeoutTimer = new Timer(connectionName + "_timeroutTimer", true);
			timeoutTask = new TimerTask() {
				@Override
				public void run() {
					if (!isFinished) {
						isTimeout = true;
						DebugUtil.LogErr(TAG, String.format("Connection Timout for milliseconds: %d, disconnect connection", timeoutMillisecs));
						mConnection.disconnect();
						if (hasCommonCallBack) {
							DebugUtil.LogErr(TAG, String.format("%s connnection timeout", connectionName));
							callLuaErrorCallback("Connection Timout:" + connectionName);
						}						
					}
				}	
			};
			timeoutTimer.schedule(timeoutTask, timeoutMillisecs);			
		}
	}
	/**
	 * Marks the request finished, then cancels and drops the task and the timer. The null checks
	 * let this run when no timer was armed.
	 */
	private void cancelTimeOut() {
		isFinished = true;
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer.purge();
			timeoutTimer = null;
		}
	}
	
	/**
	 * Types are matched by prefix: "application/json; charset=utf-8" maps to JSON, "image/png" to
	 * binary, and "text/html" falls through to text.
	 */
	private void detectRequestFormat(String contentType) {
		// A reply without a Content-Type header counts as text.
		if (	contentType == null
			||	contentType.startsWith("application/xml")
			||	contentType.startsWith("text/xml")) { //XML
			requestFormat = RequestFormat.EXT_HTTP_TEXT;
		} else if (	contentType.startsWith("application/json")
				||	contentType.startsWith("text/json")
				||	contentType.startsWith("application/javascript")
				||	contentType.startsWith("text/javascript")) { // JSON
			requestFormat = RequestFormat.EXT_HTTP_JSON;
		} else if (	contentType.startsWith("image/")
				||	contentType.startsWith("audio/")
				||	contentType.startsWith("application/octet-stream")) { // MEDIA
			requestFormat = RequestFormat.EXT_HTTP_BINARY;
		} else  { // TEXT
			requestFormat = RequestFormat.EXT_HTTP_TEXT;
		}		
	}
	
	private void dealWithContent(byte[] contentData) {
		String retString = "";
		// An empty reply fires no callback at all, not even an error.
		if (contentData.length == 0) {
			return;
		}
		switch (requestFormat) {
		case EXT_HTTP_JSON:
			try {
				// Only NOT_ENCRYPT replies are read as plain UTF-8; NORMAL-mode replies go through
				// the AES decrypt helper.
				if (requestMode == RequestMode.EXT_HTTP_MODE_NOT_ENCRYPT) {
					retString = new String(contentData, "utf-8");
				} else {
					retString = NetUtils.aesDefaultDecrypt(contentData);
				}
			} catch (Exception e) {
				DebugUtil.LogException(TAG, e);
			}
			// An empty result, whether from an exception or from a decrypt that produced nothing,
			// is reported as an error instead of a JSON callback.
			if (retString.length() == 0) {
				callLuaErrorCallback("Connection get null json, maybe AES Decryption Error");
			} else {
				callLuaJsonCallback(retString);	
			}
			break;
		case EXT_HTTP_TEXT:
			try {
				retString = new String(contentData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				DebugUtil.LogWarn(TAG, "UTF-8 encoding is not supported, will use ISO-Latin-1 or ASCII");
				retString = new String(contentData);
			}
			callLuaTextCallback(retString);
			break;
		case EXT_HTTP_BINARY:
			callLuaBinaryCallback(contentData);
			break;
		default:
			// Any format other than the three above is reported as an error.
			callLuaErrorCallback("Error format");
			break;
		}
	}
	
	private void callLuaAuthCallback() {
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				jniCallLuaAuthCallback();
			}
		});		
	}
	
	private void callLuaProgressCallback(final byte[] bufferData, int contentLength) {
		// Long arithmetic keeps length * 100 from overflowing int, and integer division truncates:
		// 1536 of 4096 bytes gives 37. An unknown or zero length gives 0.
		final float progressPercent = (contentLength > 0) ? (bufferData.length * 100L / contentLength) : 0;
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				jniCallLuaProgressCallback(progressPercent, bufferData);
			}
		});
	}
	
	private void callLuaProgressCallback(int bufferedDataLength, int contentLength) {
		final float progressPercent = (contentLength > 0) ? (bufferedDataLength * 100L / contentLength) : 0;
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				jniCallLuaProgressCallback(progressPercent, new byte[] {});
			}
		});
	}
	
	/**
	 * Like the other result callbacks, this reads statusCode when the queued runnable runs on the
	 * GL thread, not when it is queued.
	 */
	private void callLuaJsonCallback(final String json) {
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				jniCallLuaJsonCallback(statusCode, json);
			}
		});
	}
	
	private void callLuaTextCallback(final String text) {
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				jniCallLuaTextCallback(statusCode, text);
			}
		});
	}
	
	private void callLuaBinaryCallback(final byte[] contentData) {
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				jniCallLuaBinaryCallback(statusCode, contentData);
			}
		});
	}
	
	private void callLuaDownloadCallback() {
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				jniCallLuaDownloadCallback(statusCode, localPath);
			}
		});
	}
	
	private void callLuaErrorCallback(String errorStr) {
		// A null message, such as one from an exception with no message, becomes "server error".
		final String errorMsg = (errorStr == null) ? "server error" : errorStr;
		if (!isCanceled) {
			DebugUtil.LogErr(TAG, "Connection failed without initiative cancellation, errorMsg: " + errorMsg);
		}
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				jniCallLuaErrorCallback(statusCode, errorMsg);
			}
		});
	}
	
	public static void openURL(final String url) {
		final String formatUrl = formatUrl(url);
	
		GameActivity.gameHandler.post(new Runnable() {
			@Override
			public void run() {
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(formatUrl));
					if (formatUrl.indexOf("market://") != -1) {
						GameActivity.gameActivity.startActivity(intent);
					}
					else {
						GameActivity.gameActivity.startActivity(Intent.createChooser(intent,
								GameActivity.gameActivity.getString(R.string.open_url_tip)));
					}
				} catch (Exception e) {
					// No store app installed: fall back to the web version of the store page
					if (formatUrl.indexOf("market://") != -1) {
						final String PLAY_STORE_PREFIX = "http://play.google.com/store/apps/details?";
						String webStoreUrl = PLAY_STORE_PREFIX + formatUrl.substring("market://details?".length());
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webStoreUrl));
						GameActivity.gameActivity.startActivity(Intent.createChooser(intent,
								GameActivity.gameActivity.getString(R.string.open_url_tip)));
					}
					else {
						DebugUtil.LogException(TAG, e);
					}
				}
				
			}
		});
	}
	
	/**
	 * The native release is queued on the GL thread, but the cookie manager is cleared at once;
	 * init must run again before new connections are made.
	 */
	public static void purge() {
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				releaseJNI();
			}
		});
		cookieManager = null;
	}
	private static native void initJNI();
	private static native void releaseJNI();
	
	public native void jniLuaLError(String errorMsg);
	public native void jniCallLuaAuthCallback();
	public native void jniCallLuaProgressCallback(float percent, byte[] data);
	public native void jniCallLuaJsonCallback(int code, String body);
	public native void jniCallLuaTextCallback(int code, String body);
	public native void jniCallLuaBinaryCallback(int code, byte[] body);
	public native void jniCallLuaDownloadCallback(int code, String path);
	public native void jniCallLuaErrorCallback(int code, String dxError);
}
