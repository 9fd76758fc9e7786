/*
 * Lists the payment channels, each with a fixed integer code; valueOf(int) maps a code back to its
 * constant.
 */
package com.minelor.spartanwar.consts;

public enum PaymentChannel {
	QIHU(0),
	ALIPAY(1),
	AMAZON(2),
	
	;
	
	private int value = 0;
	private PaymentChannel(int value) {
		this.value = value;
	}
	
	/**
	 * Any code outside 0 to 2 returns null, so callers must check.
	 */
	public static PaymentChannel valueOf(int value) {
		switch (value) {
		case 0:
			return QIHU;
		case 1:
			return ALIPAY;
		case 2:
			return AMAZON;
		}
		return null;
	}
	
	public int value() {
		return this.value;
	}
}
