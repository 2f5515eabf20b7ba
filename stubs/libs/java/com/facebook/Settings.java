// Stand-in for the Facebook Android SDK 3.x class com.facebook.Settings: a no-op.
package com.facebook;

public final class Settings {

	private Settings() {
	}

	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
