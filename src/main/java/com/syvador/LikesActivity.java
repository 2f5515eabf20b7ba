/*
 * Shows the users who liked a photo passed in the "photo" extra, and closes at once if none was
 * passed. onCreate attaches an empty list to the adapter and starts DownloadLikeUsers, which
 * fetches the users in the background, then on the UI thread appends them, updates userNumber and
 * hides the progress bar. Tapping a user opens ProfileActivity for that user. On back, if an index
 * was given and loading has ended, the caller gets that index and the like count.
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
import com.syvador.bean.Photo;
import com.syvador.bean.User;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class LikesActivity extends TransparentActivity{

	private ListView list;
	private List<User> users;
	private UsersAdapter adapter;
	private Photo photo;
	private ProgressBar pBar;
	private int position;
	/**
	 * Starts as the photo's like count and is replaced by the downloaded list size only when that
	 * list is non-empty.
	 */
	private long userNumber;
	/**
	 * Set false while the download runs and true again when it ends, so onBackPressed skips the
	 * result mid-load.
	 */
	private boolean loaded = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.likes_layout);
		list = (ListView) findViewById(R.id.list1);
		pBar = (ProgressBar) findViewById(R.id.pB10);
		pBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		noTextContent.setText(getString(R.string.no_likes_available));
		users = new ArrayList<User>();

		adapter = new UsersAdapter(this, R.layout.user_item, users);

		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(LikesActivity.this,ProfileActivity.class);
				User user =  (User) list.getItemAtPosition(position);
				intent.putExtra("user", user);
				startActivity(intent);
			}});
		photo=(Photo) getIntent().getSerializableExtra("photo");
		if(photo==null){
			finish();
			return;
		}
		userNumber = photo.getNumLikes();
		// The -1 default means no index was passed, and onBackPressed then sets no result.
		position = getIntent().getIntExtra("index", -1);
		DownloadLikeUsers download = new DownloadLikeUsers();
		download.executeAsyncTask();
	}

	public void onBackPressed(){
		if(position >= 0 && loaded){
			Intent i = new Intent();
			i.putExtra("index", position);
			// The long count is narrowed to int for the result extra.
			i.putExtra("num_likes", (int) userNumber);
			setResult(RESULT_OK, i);
		}
		super.onBackPressed();
	}

	private class DownloadLikeUsers extends MyAsyncTask<Object,Void,Void>{
		private List<User> usersTmp;

		protected void onPreExecute(){
			if(isRunning){
				runOnUiThread(new Runnable(){
					public void run(){
						pBar.setVisibility(View.VISIBLE);
						list.setVisibility(View.GONE);
						loaded = false;
					}});
			}
		}

		protected Void doInBackground(Object... params) {
			usersTmp = ConnectionUtil.getLikeUsers(iPlaceApplication.getMyUser(),photo.getIdFoto(),-1);

			return null;
		}
		protected void onPostExecute(Void result){
			if(isRunning){
				runOnUiThread(new Runnable(){
					public void run(){
						// A null result leaves the list empty without showing noContent, while an
						// empty list shows the no-likes message.
						if(usersTmp!=null){
							if(!usersTmp.isEmpty()){
								users.addAll(usersTmp);
								userNumber = users.size();
								adapter.notifyDataSetChanged();
							}
							else{
								noContent.setVisibility(View.VISIBLE);
							}
						}
						list.setVisibility(View.VISIBLE);
						pBar.setVisibility(View.GONE);
						loaded = true;
					}
				});
			}
		}

	}
}
