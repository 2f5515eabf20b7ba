/*
 * Toggles whether the current user follows a place, with optimistic UI. The list entry is flipped
 * and its follower count adjusted before the server call, then restored if the call fails.
 * setFollow starts a SetLocalFollowTask, which keeps the previous follow state and count in fields
 * shared by its three phases. newFollow selects which ConnectionUtil endpoint is called, and each
 * phase does nothing while the activity is not running.
 */
package com.syvador.util;

import com.syvador.FirstActivity;
import com.syvador.adapter.GenericLocalAdapter;
import com.syvador.bean.Local;
import com.syvador.iPlaceApplication;
import com.syvador.LocalsPopupActivity;

import java.util.List;

public abstract class GenericLocalUtil {

	public static void setFollow(FirstActivity activity, int position, List<Local> locals, GenericLocalAdapter adapter, boolean newFollow) {
		new SetLocalFollowTask(activity, position, locals, adapter, newFollow).executeAsyncTask();
	}

	/**
	 * position indexes into locals, so the list must not be reordered or shrunk before
	 * onPostExecute runs.
	 */
	static class SetLocalFollowTask extends MyAsyncTask<Object, Void, Boolean> {
		FirstActivity activity;
		int position;
		List<Local> locals;
		GenericLocalAdapter adapter;
		private boolean newFollow;
		boolean isFollowed;
		long numFollowers;

		public SetLocalFollowTask(FirstActivity activity, int position, List<Local> locals, GenericLocalAdapter adapter, boolean newFollow) {
			this.activity = activity;
			this.position = position;
			this.locals = locals;
			this.adapter = adapter;
			this.newFollow = newFollow;
		}

		@Override
		protected void onPreExecute() {
			// setClicked(true) here and setClicked(false) in onPostExecute bracket the request for
			// this entry.
			if (activity.isRunning) {
				locals.get(position).setClicked(true);
				// onPreExecute already runs on the UI thread, so runOnUiThread runs this at once.
				// That guarantees isFollowed and numFollowers are set before doInBackground reads
				// them.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isFollowed = locals.get(position).isFollowed();
						numFollowers = locals.get(position).getNumFollowers();
						locals.get(position).setFollowed(!isFollowed);
						// Example: an unfollowed place with 12 followers shows as followed with
						// 13. If the request fails, it goes back to 12.
						if (!isFollowed) {
							locals.get(position).setNumFollowers(numFollowers + 1);
						} else {
							locals.get(position).setNumFollowers(numFollowers - 1);
						}
						if (activity instanceof LocalsPopupActivity) {
							((LocalsPopupActivity) activity).setNumPlaces(position);
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean result = false;
			if (activity.isRunning) {
				if (newFollow) {
					// !isFollowed is the new state being requested, not the current one.
					result = ConnectionUtil.setNewFollowPlace(iPlaceApplication.getMyUser(), locals.get(position), !isFollowed);
				} else {
					result = ConnectionUtil.setFollowPlace(iPlaceApplication.getMyUser(), locals.get(position), !isFollowed);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (activity.isRunning) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only a failure reverts the entry; on success the optimistic values stay.
						if (!result) {
							locals.get(position).setFollowed(isFollowed);
							locals.get(position).setNumFollowers(numFollowers);
							if (activity instanceof LocalsPopupActivity) {
								((LocalsPopupActivity) activity).setNumPlaces(position);
							}
						}
						locals.get(position).setClicked(false);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

}
