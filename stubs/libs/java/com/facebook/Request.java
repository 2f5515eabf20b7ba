// Stand-in for the Facebook Android SDK 3.x class com.facebook.Request: the "/me" Graph request, sent to
// the Graph base of the system property syvador.graph with the session's access token.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Request {

	private final Session session;
	private final GraphUserCallback callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** Fetches /me on a background thread; the callback runs on the main thread, with a null user on failure. */
	public void executeAsync() {
		final String token = session != null && session.isOpened() ? session.getAccessToken() : null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final GraphUser user = token != null ? fetchMe(token) : null;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onCompleted(user, new Response());
					}
				});
			}
		}, "graph-me").start();
	}

	private static GraphUser fetchMe(String token) {
		HttpURLConnection connection = null;
		try {
			String base = System.getProperty("syvador.graph", "https://graph.facebook.com/");
			URL url = new URL(base + "me?access_token=" + URLEncoder.encode(token, "UTF-8"));
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			if (json.has("error") || !json.has("id")) {
				return null;
			}
			return new GraphUser(json);
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
