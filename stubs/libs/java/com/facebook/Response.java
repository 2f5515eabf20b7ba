// Stand-in for the Facebook Android SDK 3.x class com.facebook.Response: handed to a Graph request's
// callback; the app reads nothing from it.
package com.facebook;

public class Response {

	Response() {
	}
}
