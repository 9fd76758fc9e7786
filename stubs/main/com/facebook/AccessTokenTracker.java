// Stand-in for the Facebook SDK's AccessTokenTracker: the game only stops a tracker it may hold.
package com.facebook;

public abstract class AccessTokenTracker {
	public void stopTracking() {
	}
}
