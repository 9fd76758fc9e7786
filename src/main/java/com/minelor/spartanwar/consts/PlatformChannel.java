package com.minelor.spartanwar.consts;

/**
 * Other covers every channel that is not GooglePlay.
 */
public enum PlatformChannel {
	GooglePlay,
	Other;
}
