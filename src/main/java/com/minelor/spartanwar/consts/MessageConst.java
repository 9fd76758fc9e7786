package com.minelor.spartanwar.consts;

/**
 * Java layer only use the message id between 1000-1999.
 */
public class MessageConst {
	
	// java layer unzip all data message list
	public static final int MSG_UNZIP_DATA_SHOW_LOADING_DIALOG   = 1000;
	public static final int MSG_UNZIP_DATA_FAILED                = 1001;
	public static final int MSG_UNZIP_DATA_SET_PROGRESS          = 1002;
	public static final int MSG_UNZIP_DATA_SUCCEEDED             = 1003;
	/**
	 * 1007 sits among the unzip messages out of numeric order. The next free id is 1010, still
	 * inside the 1000-1999 range.
	 */
	public static final int MSG_UNZIP_DATA_SHOW_CLEAR_DIALOG	 = 1007;
	// java layer acquire and release wake lock
	public static final int MSG_ACQUIRE_WAKE_LOCK               = 1004;
	public static final int MSG_RELEASE_WAKE_LOCK               = 1005;
	// loading view
	public static final int MSG_THIRDPARTY_SDK_GAMELOAD_LOADFINISH		= 1006;
	// google advertising id
	public static final int MSG_GOOGLEADIDSUCCESS		= 1008;
	public static final int MSG_GOOGLEADIDFAILED  = 1009;

}
