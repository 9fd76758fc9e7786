/*
 * Numbers the HTTP request modes as ints 0 to 2; value() gives a constant's int and valueOf(int)
 * maps an int back.
 */
package com.minelor.spartanwar.utils.network;

public enum RequestMode {
	EXT_HTTP_MODE_NORMAL(0),
	EXT_HTTP_MODE_DOWNLOAD(1),
	EXT_HTTP_MODE_NOT_ENCRYPT(2),
	
	;
	
	private int value = 0;
	private RequestMode(int value) {
		this.value = value;
	}
	
	/**
	 * Maps 0, 1 and 2 to their constants; any other int returns null.
	 */
	public static RequestMode valueOf(int value) {
		// This valueOf takes an int, so it sits beside the enum's built-in valueOf(String), which
		// looks constants up by name.
		switch (value) {
		case 0:
			return EXT_HTTP_MODE_NORMAL;
		case 1:
			return EXT_HTTP_MODE_DOWNLOAD;
		case 2:
			return EXT_HTTP_MODE_NOT_ENCRYPT;
		}
		return null;
	}
	
	public int value() {
		return this.value;
	}
}
