/*
 * Shows a list of users fetched in the background for one of several queries chosen by the
 * "options" extra, and opens a profile when a row is tapped. onCreate reads the intent extras into
 * fields, binds an adapter to the shared users list and starts a DownloadUserList task. The task
 * clears the list on the UI thread, loads into its own usersTmp off it, then copies the result
 * into users and switches between the list, the progress bar and the empty view. onActivityResult
 * reruns the same task for request code 0; because onPreExecute clears users first, a reload
 * replaces the rows rather than appending to them.
 */
package com.syvador;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.syvador.adapter.UsersAdapter;
import com.syvador.bean.User;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class UserListActivity extends TransparentActivity {

	private ListView list;
	private ProgressBar pb;
	private UsersAdapter adapter;
	/**
	 * Backing list shared with the adapter. It is only changed inside runOnUiThread blocks, so
	 * adapter notifications match its contents.
	 */
	private List<User> users;

	/**
	 * Query inputs from the intent: user_id feeds the follower queries, while place_id and
	 * action_id feed the place queries. action_id defaults to 0 when the extra is absent.
	 */
	private String user_id;
	private String options;
	private String place_id;
	private int action_id;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_list_layout);

		user_id = getIntent().getStringExtra("user");
		options = getIntent().getStringExtra("options");
		place_id = getIntent().getStringExtra("place");
		action_id = getIntent().getIntExtra("actions", 0);
		
		list = (ListView) findViewById(R.id.user_list);
		pb = (ProgressBar) findViewById(R.id.pB);
		pb.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

		// noTextContent and noContent come from the parent activity and form the message shown
		// when a query returns no users.
		noTextContent.setText(getString(R.string.no_users_available));

		users = new ArrayList<User>();
		adapter = new UsersAdapter(this, R.layout.user_item, users);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(UserListActivity.this, ProfileActivity.class);
				// Passes the whole User object, not an id, to the profile screen.
				User user = (User) list.getItemAtPosition(position);
				intent.putExtra("user", user);
				startActivity(intent);

			}
		});

		DownloadUserList download = new DownloadUserList();
		download.executeAsyncTask(options);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 0){
			DownloadUserList download = new DownloadUserList();
			download.executeAsyncTask(options);
		}
	}

	private class DownloadUserList extends MyAsyncTask<String, Void, Void> {

		private List<User> usersTmp;

		protected void onPreExecute() {
			if(isRunning){
				runOnUiThread(new Runnable() {

					public void run() {
						users.clear();
						adapter.notifyDataSetChanged();
						pb.setVisibility(View.VISIBLE);
						list.setVisibility(View.GONE);
						noContent.setVisibility(View.GONE);

					}
				});
			}
		}

		/**
		 * Picks the service call by a case-insensitive match on the options string. A value
		 * matching none of the five leaves usersTmp null. "place_visiters" reuses the action query
		 * with a fixed action id of 1 in place of action_id.
		 */
		protected Void doInBackground(String ... params) {
			if(params[0].equalsIgnoreCase("followers")){
				usersTmp = ConnectionUtil.getProfileFollowers(iPlaceApplication.getMyUser(), user_id, -1L);
			}else if(params[0].equalsIgnoreCase("followed")){
				usersTmp = ConnectionUtil.getFollowedProfiles(iPlaceApplication.getMyUser(), user_id, -1L);
			}else if(params[0].equalsIgnoreCase("place_followers")){
				usersTmp = ConnectionUtil.getPlaceUsers(iPlaceApplication.getMyUser(), place_id, -1L);
			}else if(params[0].equalsIgnoreCase("actions")){
				usersTmp = ConnectionUtil.getUsersOfAction(iPlaceApplication.getMyUser(), place_id, action_id, -1L);
			}else if(params[0].equalsIgnoreCase("place_visiters")){
				usersTmp = ConnectionUtil.getUsersOfAction(iPlaceApplication.getMyUser(), place_id, 1, -1L);
			}
			return null;
		}

		/**
		 * A non-empty result is appended and shown, an empty one reveals the no-content view, and
		 * a null result shows the empty list with no message. In all three cases the progress bar
		 * is hidden and the list made visible.
		 */
		protected void onPostExecute(Void result) {
			if(isRunning){
				runOnUiThread(new Runnable() {

					public void run() {
						if(usersTmp != null){
							if(!usersTmp.isEmpty()){
								users.addAll(usersTmp);
								adapter.notifyDataSetChanged();
							}else {
								noContent.setVisibility(View.VISIBLE);
							}
						}
						list.setVisibility(View.VISIBLE);
						pb.setVisibility(View.GONE);
					}
				});
			}
		}
	}

}
