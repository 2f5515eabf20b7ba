// Stand-in for the Facebook Android SDK 3.x class com.facebook.AppEventsLogger: a no-op (no analytics here).
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	private AppEventsLogger() {
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public static void activateApp(Context context) {
	}

	public void logEvent(String eventName) {
	}
}
