/*
 * Numbers each instance from a shared static counter and counts down its attempts from
 * Constants.ATTEMPTS_NUM; isLastPosition tells whether it is the newest.
 */
package com.syvador.util;

public class ConnectionFailed {
	private int position;
	private int attempts;
	private static int lastPosition = 0;
	
	public ConnectionFailed () {
		lastPosition++;
		position = lastPosition;
		attempts = Constants.ATTEMPTS_NUM;
	}

	public int getAttempts() {
		return attempts;
	}

	public int getPosition() {
		return position;
	}
	
	public void decrease() {
		attempts--;
	}

	public int getLastPosition() {
		return lastPosition;
	}
	
	public boolean isLastPosition() {
		return position == lastPosition;
	}
}
