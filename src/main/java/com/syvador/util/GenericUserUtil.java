/*
 * Follows or unfollows a user with the same optimistic pattern as the place follow task, and shows
 * the Facebook app-request dialog for inviting friends. SetFollowerTask takes isFollowed from the
 * user in its constructor and flips the user and the count before ConnectionUtil.setFollowProfile
 * runs. It restores both if the call fails. inviteUser builds the request parameters and opens a
 * full-screen WebDialog on the active Facebook session, then reports the outcome with a toast.
 */
package com.syvador.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.syvador.FirstActivity;
import com.syvador.R;
import com.syvador.bean.User;
import com.syvador.iPlaceApplication;

public abstract class GenericUserUtil {

	public static void setFollow(FirstActivity activity, BaseAdapter adapter, User user) {
		new SetFollowerTask(activity, adapter, user).executeAsyncTask();
	}
	
	public static void inviteUser(Activity activity){
		inviteUser(activity, null);
	}

	/**
	 * A non-null tag_user is sent as the "to" parameter; null leaves it out.
	 */
	public static void inviteUser(Activity activity, String tag_user) {
		// show app request dialog weblike
		Bundle params = new Bundle();
		params.putString("message", activity.getString(R.string.invite_message));
		if (tag_user != null) {
			params.putString("to", tag_user);
		}
		showDialogWithoutNotificationBar(activity, "apprequests", params);
	}

	private static void showDialogWithoutNotificationBar(final Activity activity, String action, Bundle params) {
		WebDialog dialog = (new WebDialog.Builder(activity, Session.getActiveSession(), action, params)).setOnCompleteListener(
				new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// Any error the dialog reports shows the not-available toast; otherwise
						// the success toast is shown.
						if (error != null) {
							Toast.makeText(activity, activity.getString(R.string.invite_not_available), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity, activity.getString(R.string.invite_fb_ok), Toast.LENGTH_SHORT).show();
						}
					}
				}).build();
		// The flags are set before show, so the dialog covers the notification bar from the start.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show();
	}

	static class SetFollowerTask extends MyAsyncTask<Void, Void, Boolean> {
		private FirstActivity activity;
		User user;
		BaseAdapter adapter;
		boolean isFollowed;
		long numFollowers;

		public SetFollowerTask(FirstActivity activity, BaseAdapter adapter, User user) {
			this.activity = activity;
			this.user = user;
			this.adapter = adapter;
			// The follow state is taken here when the task is built, unlike the place task, which
			// reads it in onPreExecute.
			this.isFollowed = user.isFollowed() ;
		}

		@Override
		protected void onPreExecute() {
			if (activity.isRunning) {
				user.setClicked(true);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						user.setFollowed(!isFollowed);
						// The count is read before it is changed, so onPostExecute can restore the
						// exact earlier value. runOnUiThread runs this at once, because
						// onPreExecute is already on the UI thread.
						numFollowers = user.getNumFollowers();
						if (!isFollowed) {
							user.setNumFollowers(numFollowers + 1);
						} else {
							user.setNumFollowers(numFollowers - 1);
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			if (activity.isRunning) {
				// !isFollowed sends the new desired state to the server.
				result = ConnectionUtil.setFollowProfile(iPlaceApplication.getMyUser(), user.getUserID(), !isFollowed);
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (activity.isRunning) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Only a failed request restores the earlier state and count; clicked is
						// cleared either way.
						if (!result) {
							user.setFollowed(isFollowed);
							user.setNumFollowers(numFollowers);
						}
						user.setClicked(false);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
}
