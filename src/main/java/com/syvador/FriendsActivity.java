/*
 * Lists the users tagged in the Photo passed as the photo extra and lets the user change those
 * tags. DownloadFriendsTask fetches the tags in the background and copies them on the UI thread
 * into friends, the list the adapter shows. DeleteTagTask and FriendsTask change tags on the
 * server and start a reload after a success. The tag button opens UserListActivity2 with the
 * current ids, and its result feeds FriendsTask. Back reports the tag count to the caller only
 * when an index was given and loaded is true, that is when no task is running.
 */
package com.syvador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syvador.adapter.UsersAdapter;
import com.syvador.bean.Photo;
import com.syvador.bean.User;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.GenericUserUtil;
import com.syvador.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class FriendsActivity extends TransparentActivity {

	private final static String TAG = FriendsActivity.class.getName();
	private List<User> friends;
	private ListView list;
	private UsersAdapter adapter;
	private ProgressBar pBar;
	private View bottom;
	/**
	 * True only when NO_FB is off and the photo's owner id equals the stored user's id; it decides
	 * whether the bottom bar is shown after a load.
	 */
	private boolean isMyPhoto = false;
	private View tagBtn;
	private Photo photo;
	/**
	 * Taken from the index extra, -1 when absent; back returns a result only for 0 or more.
	 */
	private int position;
	/**
	 * The tag count stored in the photo, which back reports when the loaded list is empty.
	 */
	private long userNumber;
	/**
	 * Set to false while a task runs, so back sends no result in the meantime.
	 */
	private boolean loaded = true;
	
	private static final int REQUEST_CODE_FRIENDS = 2345;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_layout);
		
		pBar = (ProgressBar) findViewById(R.id.pBar);
		// Tints the spinner red by multiplying its drawable's colours.
		pBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		
		noTextContent.setText(getString(R.string.no_tags_available));
		
		list = (ListView) findViewById(R.id.list);
		bottom = findViewById(R.id.bottom);
		
		//utenti taggati nella foto
		friends = new ArrayList<User>();	
		
		// friends is handed to the adapter once; the tasks later refill friends and call
		// notifyDataSetChanged instead of making a new adapter.
		adapter = new UsersAdapter(FriendsActivity.this, R.layout.user_item, friends);
		
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				User user = (User) list.getItemAtPosition(position);
				
				//Se un utente e' anche su qdn lo porto nella pagina di profilo,
				//altrimenti invito l'utente. 
				if(!user.isNotQdnUser()) {
					
					Intent i = new Intent(FriendsActivity.this, ProfileActivity.class);
					i.putExtra("user", user);
					startActivity(i);
				}
				else
					GenericUserUtil.inviteUser(FriendsActivity.this, user.getUserID());
			}
		});
        
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(
					AdapterView<?> parent, View view, int position, long id) {


				final User tag_user = (User) list.getItemAtPosition(position);

				// Only the photo's owner or the tagged user can remove a tag, and other users'
				// long presses do nothing; returning true consumes the press either way, so no
				// click follows.
				if (iPlaceApplication.getMyUser().getUserID().equals(photo.getIdUtenteFB()) || 
						tag_user.getUserID().equalsIgnoreCase(iPlaceApplication.getMyUser().getUserID())) {

					showAlert(String.valueOf(tag_user.getUserID()));

				}

				return true;
			}
		});
		
		photo = (Photo) getIntent().getSerializableExtra("photo");
		
		// Without a photo there is nothing to load, so the activity closes; so does it when
		// super.onCreate has already sent the user back to login. The listeners above only run
		// after the photo is set.
		if(photo == null || isFinishing()) {
			finish();
			return;
		}
		
		userNumber = photo.getNumTags();
		String idUtente = iPlaceApplication.getMyUser().getUserID();
		
		if (no_fb)
			isMyPhoto = false;
		else if (photo.getIdUtenteFB() != null && 
			photo.getIdUtenteFB().equals(idUtente)
				)
			isMyPhoto = true;
		
		
		position = getIntent().getIntExtra("index", -1);
		
		tagBtn = findViewById(R.id.tagBtn);
		tagBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startPickFriendsActivity();
			}
		});
	
		// First load of the tags; the list is swapped for the spinner until the load finishes.
		new DownloadFriendsTask().executeAsyncTask();
		
	}
	
	
	public void startPickFriendsActivity() {
		
		String ids = "";
		
		// Joins the current tag ids with semicolons and drops the trailing one; for example, ids a
		// and b give a;b; and then a;b.
		if(!friends.isEmpty()) {
			for(User userTmp : friends)
				ids += (userTmp.getUserID()+";");
			if(ids.length() != 0)
				ids = ids.substring(0, ids.length()-1);
		}
		
		Intent i = new Intent(this, UserListActivity2.class);
		
		i.putExtra("from_load", true);
		// With no tags, the user extra is left out.
		if(ids.length() != 0)
			i.putExtra("user", ids);
		
		startActivityForResult(i, REQUEST_CODE_FRIENDS);
	}
	
	
	@Override
	public void onBackPressed() {
		
		// num_tags counts only users for whom isNotQdnUser is false; for example, three tagged
		// users with one such user give 2.
		if(position >= 0 && loaded) {
			
			Intent data = new Intent();
			
			data.putExtra("index", position);
			
			if(!friends.isEmpty()) {
				
				int size = 0;
				
				for(User user : friends)
					if(!user.isNotQdnUser())
						++size;
				
				data.putExtra("num_tags", size);
			}
			else
				data.putExtra("num_tags", (int) userNumber);
			
			setResult(RESULT_OK, data);
		}
		
		super.onBackPressed();
	}
	
	public void showAlert(final String tagUserID) {

		// Confirming starts DeleteTagTask for that user id; cancelling only closes the dialog.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(FriendsActivity.this);

		alertDialog.setTitle(getString(R.string.warning));
		alertDialog.setMessage(getString(R.string.remove_tag));

		alertDialog.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						new DeleteTagTask().executeAsyncTask(tagUserID);
					}
				});

		alertDialog.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		alertDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_FRIENDS:	
			if(resultCode == RESULT_OK) {
				
				// RESULT_OK is set right away, so the caller is told the tags may have changed
				// even if the user leaves before the task ends.
				setResult(resultCode);
				
				// With data, the picked ids and names go to FriendsTask; without data, the list is
				// reloaded and a toast says no friend was tagged.
				if(data != null)
					new FriendsTask(data.getStringExtra("friends_id"), data.getStringExtra("friends_name")).executeAsyncTask();
				else {
					new DownloadFriendsTask().executeAsyncTask();
					Toast.makeText(this, getString(R.string.no_friend_tagged), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
	}
	
	private class DeleteTagTask extends MyAsyncTask<Object, Void, Boolean> {

		 @Override
		 protected void onPreExecute() {
			 
			 // Blocks the back result until the delete finishes; a failed delete turns it back on
			 // here, and a successful one leaves that to the reload.
			 loaded = false;
		 }
		 
		 @Override
		 protected Boolean doInBackground(Object... params) {
	
			 String tagUserID = (String)params[0];
			 
			 return ConnectionUtil.deleteTag(tagUserID, photo.getIdFoto());
		 }
		 
		 @Override
		 protected void onPostExecute(Boolean result) {
			 
			 if(result) {
				 setResult(RESULT_OK);
				 new DownloadFriendsTask().executeAsyncTask();
			 }
			 else
				 loaded = true;
		 }        
	 }
	
	private class DownloadFriendsTask extends MyAsyncTask<Object, Void, Void> {
		
		/**
		 * Filled on the background thread and copied into friends only on the UI thread, so
		 * friends is only changed on that thread.
		 */
		private List<User> friendsTmp;
		
		@Override
	    protected void onPreExecute() {
			
			if(isRunning)
				 runOnUiThread(new Runnable() {         
				        public void run() {          	
				        	list.setVisibility(View.GONE);
				        	pBar.setVisibility(View.VISIBLE);
				        	noContent.setVisibility(View.GONE);
				        	loaded = false;
				        }
				    });
		 }
		
		@Override
		protected Void doInBackground(Object... params) {
			
			friendsTmp = ConnectionUtil.getTag(iPlaceApplication.getMyUser(), photo.getIdFoto(), -1L);
			
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			
			 // When the screen is stopped the loaded tags are dropped, and the views and loaded
			 // keep their previous state.
			 if(isRunning)
				 runOnUiThread(new Runnable() {         
				        public void run() {  
				        	
				        	friends.clear();
				        	friends.addAll(friendsTmp);
							adapter.notifyDataSetChanged();
							
				        	pBar.setVisibility(View.GONE);
				        	list.setVisibility(View.VISIBLE);
				        	
				        	// The bottom bar is shown only to the photo's owner.
				        	if(isMyPhoto)
				        		bottom.setVisibility(View.VISIBLE);
				        	
				        	if(friends.isEmpty())
				        		noContent.setVisibility(View.VISIBLE);
				        	else
				        		noContent.setVisibility(View.GONE);
				        	
				        	loaded = true;
				        }
				    });
		 }
	}
	
	/**
	 * Task used to communicate with the server the tagged friends
	 * 
	 */
	private class FriendsTask extends MyAsyncTask<Void, Void, Boolean> {

		private boolean noFriendsSelected;
		private String friendsId = "";
		private String friendsName = "";


		public FriendsTask(String friendsId, String friendsName) {
			
			this.friendsId = friendsId;
			this.friendsName = friendsName;
		}

		@Override
		protected void onPreExecute() {
			
			if(isRunning)
				 runOnUiThread(new Runnable() {         
				        public void run() {          	
				        	list.setVisibility(View.GONE);
				        	pBar.setVisibility(View.VISIBLE);
				        	noContent.setVisibility(View.GONE);
				        	
				        	loaded = false;
				        }
				    });
		}

		@Override
		protected Boolean doInBackground(Void... params) {

		
			// An empty id string means nothing was picked, so no server call is made.
			if (friendsId.length() == 0) {
				noFriendsSelected = true;
				return false;
			}
			else {
				return ConnectionUtil.setTag(photo.getIdFoto(), friendsId, friendsName);
			}

		}
		
		@Override
		protected void onPostExecute(final Boolean result) {

			// On success the reload resets the views; the other two outcomes show a toast and
			// reset the views below.
			if (isRunning)
				runOnUiThread(new Runnable() {
					public void run() {

						if (noFriendsSelected) {
							Toast.makeText(FriendsActivity.this, getString(R.string.no_friend_tagged), Toast.LENGTH_SHORT).show();
						} else if(result) {
							new DownloadFriendsTask().executeAsyncTask();
						} else {
							Toast.makeText(FriendsActivity.this, getString(R.string.tag_friends_not_available), Toast.LENGTH_SHORT).show();
						}
						// Without a reload the tags shown before come back, and back reports them.
						if (noFriendsSelected || !result) {
							pBar.setVisibility(View.GONE);
							list.setVisibility(View.VISIBLE);
							noContent.setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
							loaded = true;
						}
					}
				});
		}
	}
}
