// Stand-in for the Facebook Android SDK 3.x enum com.facebook.LoggingBehavior (the stand-in logs nothing).
package com.facebook;

public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}
