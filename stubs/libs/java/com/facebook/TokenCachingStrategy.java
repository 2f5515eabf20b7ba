// Stand-in for the Facebook Android SDK 3.x class com.facebook.TokenCachingStrategy: only the type of a
// Session.restoreSession parameter (the app passes null; the stand-in caches no token).
package com.facebook;

public abstract class TokenCachingStrategy {
}
