package com.minelor.spartanwar.consts;

/**
 * Dialog ids 1 to 10 are all distinct, so one id picks exactly one dialog; a new dialog needs a
 * value not used below.
 */
public class DialogConst {
	
	public static final int DIALOG_EXIT_GAME = 1;
	
	/**
	 * need mount sd card when game start
	 */
	public static final int DIALOG_NEED_MOUNT_SD = 2;
	
	/**
	 * sd card free size not enough when unzip res
	 */
	public static final int DIALOG_SD_SPACE_NOT_ENOUGH = 3;
	
	/**
	 * unzip resource failed.
	 */
	public static final int DIALOG_UNZIP_FAILED = 4;
	
	/**
	 * Can not connected to Android market
	 */
	public static final int DIALOG_CANNOT_CONNECT_ANDROID_MARKET = 5;

	/**
	 * Google billing not supported
	 */
	public static final int DIALOG_GOOGLE_BILLING_NOT_SUPPORTED = 6;

	/**
	 * Payment purchased.
	 */
	public static final int DIALOG_PAYMENT_PURCHASED = 7;
	
	/**
	 * GCM error no google account setted
	 */
	public static final int DIALOG_GCM_ERROR_ACCOUNT_MISSING = 8;
	/**
	 * GCM error password or account not correct
	 */
	public static final int DIALOG_GCM_ERROR_AUTHENTICATION_FAILED = 9;
	
	/**
	 * Loading
	 */
	public static final int DIALOG_LOADING	= 10;
	
}
