// Stand-in for the Facebook Android SDK 3.x class com.facebook.UiLifecycleHelper: forwards an
// activity's lifecycle calls to the active stand-in Session.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private final Activity activity;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
	}

	/** Makes sure an active session exists, restored from the saved state when there is one. */
	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session session = Session.restoreSession(activity, null, null, savedInstanceState);
			Session.setActiveSession(session != null ? session : new Session(activity));
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.saveSession(session, outState);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	/** The native share dialog is never presented here (no Facebook app), so there is nothing to track. */
	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
	}
}
