// Stand-in for the Facebook Android SDK 3.x class com.facebook.Session (sign-in session).
// There is no Facebook login here: opening succeeds at once as the user named by the system
// property syvador.fb.user, with the access token "fbtoken-<fbid>".
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {

	/** Request code under which the app gets the answer to a permission request. */
	private static final int AUTHORIZE_ACTIVITY_CODE = 64206;

	private static final String KEY_SAVED = "com.facebook.Session.saved";
	private static final String KEY_TOKEN = "com.facebook.Session.token";
	private static final String KEY_PERMISSIONS = "com.facebook.Session.permissions";

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private List<String> permissions = new ArrayList<String>();
	private StatusCallback callback;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final Activity activity;
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.activity = activity;
			this.permissions = Arrays.asList(permissions);
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		callback = request.callback;
		permissions = new ArrayList<String>();
		if (request.permissions != null) {
			permissions.addAll(request.permissions);
		}
		accessToken = "fbtoken-" + System.getProperty("syvador.fb.user", "100000000000010");
		setState(SessionState.OPENED);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	/**
	 * Grants the permissions at once, then hands the activity the result it waits for, as if the
	 * permission screen had answered with RESULT_OK.
	 */
	public void requestNewPublishPermissions(final NewPermissionsRequest request) {
		for (String permission : request.permissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		setState(SessionState.OPENED_TOKEN_UPDATED);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliverResult(request.activity, AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK);
			}
		});
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		permissions = new ArrayList<String>();
		setState(SessionState.CLOSED);
	}

	/** Permissions are granted when requested, so there is nothing left to finish here. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return requestCode == AUTHORIZE_ACTIVITY_CODE;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putBoolean(KEY_SAVED, true);
		bundle.putString(KEY_TOKEN, session.isOpened() ? session.accessToken : null);
		bundle.putStringArrayList(KEY_PERMISSIONS, new ArrayList<String>(session.permissions));
	}

	/** Returns null when the bundle holds no saved session. */
	public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy, StatusCallback callback, Bundle bundle) {
		if (bundle == null || !bundle.getBoolean(KEY_SAVED)) {
			return null;
		}
		Session session = new Session(context);
		session.callback = callback;
		session.accessToken = bundle.getString(KEY_TOKEN);
		List<String> saved = bundle.getStringArrayList(KEY_PERMISSIONS);
		if (saved != null) {
			session.permissions.addAll(saved);
		}
		if (session.accessToken != null) {
			session.state = SessionState.OPENED;
		}
		return session;
	}

	/** The state changes at once; the callback hears of it on the main thread, as with the SDK. */
	private void setState(final SessionState newState) {
		state = newState;
		final StatusCallback current = callback;
		if (current != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					current.call(Session.this, newState, null);
				}
			});
		}
	}

	/** Activity.onActivityResult is protected, so it is reached by reflection (dispatch stays virtual). */
	private static void deliverResult(Activity activity, int requestCode, int resultCode) {
		try {
			Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			method.setAccessible(true);
			method.invoke(activity, requestCode, resultCode, null);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new FacebookException("permission result failed: " + e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new FacebookException("cannot deliver the permission result: " + e);
		}
	}
}
