/*
 * Numbers the body formats of an HTTP request as ints 0 to 3; value() gives a constant's int and
 * valueOf(int) maps an int back.
 */
package com.minelor.spartanwar.utils.network;

public enum RequestFormat {
	EXT_HTTP_UNKNOWN(0),
	EXT_HTTP_TEXT(1),
	EXT_HTTP_JSON(2),
	EXT_HTTP_BINARY(3),
	
	;
	
	private int value = 0;
	private RequestFormat(int value) {
		this.value = value;
	}
	
	/**
	 * Maps 0 to 3 to their constants; any other int returns null.
	 */
	public static RequestFormat valueOf(int value) {
		// This valueOf takes an int, so it sits beside the enum's built-in valueOf(String), which
		// looks constants up by name.
		switch (value) {
		case 0:
			return EXT_HTTP_UNKNOWN;
		case 1:
			return EXT_HTTP_TEXT;
		case 2:
			return EXT_HTTP_JSON;
		case 3:
			return EXT_HTTP_BINARY;
		}
		return null;
	}
	
	public int value() {
		return this.value;
	}
}
