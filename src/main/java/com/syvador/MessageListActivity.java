/*
 * Lists the user's conversations and opens a conversation or a profile from a row. onResume runs
 * DownloadCacheTask, which loads conversations with the true argument, shows them, enables
 * pull-to-refresh and chains a RefreshTask that loads them again with false. Pull-to-refresh goes
 * through refreshTask, which runs another RefreshTask. Archiving runs DeleteConversationTask,
 * which then restarts the whole sequence with a new DownloadCacheTask.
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

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvador.adapter.MessageListAdapter;
import com.syvador.bean.Message;
import com.syvador.bean.User;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class MessageListActivity extends BaseActivity {
	
	private MessageListAdapter adapter;
	private List<Message> messages;
	private ListView list;
	private ProgressBar pBar;
	private View noConv;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.message_list_layout);
        
        lastBtnPressed = LEFT_MENU.MESSAGES;
        setDrawerLayout();
        
        setTitle(R.string.messages);
        
        list = (ListView) findViewById(R.id.listView1);
        noConv = findViewById(R.id.noConversations);
        
        messages = new ArrayList<Message>();
        adapter = new MessageListAdapter(this, messages);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	        	// These extras use the keys MessageActivity reads (username, user,
	        	// id_conversation), with the ids passed as strings.
	        	Message messaggio = (Message)list.getItemAtPosition(position);
				Intent intent = new Intent(MessageListActivity.this, MessageActivity.class);
				intent.putExtra("username",messaggio.getMessageUser());
				intent.putExtra("user",messaggio.getMessageUserID().toString());
				intent.putExtra("id_conversation",messaggio.getConvID().toString());
	    		startActivity(intent);
        	}
		});
        
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        @Override
	        public boolean onItemLongClick(AdapterView<?> parent, View v,
	                final int position, long id) {
	        	ArrayList<String> itemsList = new ArrayList<String>();
	        	itemsList.add(getString(R.string.archive));
	        	itemsList.add(getString(R.string.go_to_profile));
	            final String [] items = itemsList.toArray(new String[itemsList.size()]);
	            //si crea la lista
	            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MessageListActivity.this);
	            alertDialog.setItems(items, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int indexItem){
	                	// The chosen action is found by comparing the label with the resource
	                	// string again.
	                	if(items[indexItem].equals(getString(R.string.archive))) {
		                	Message messaggio = (Message)list.getItemAtPosition(position);
		                	// The conversation id is converted with String.valueOf before the task
		                	// gets it.
		                	new DeleteConversationTask(String.valueOf(messaggio.getConvID())).executeAsyncTask();
	                	} else if(items[indexItem].equals(getString(R.string.go_to_profile))) {
	                		Intent intent = new Intent(MessageListActivity.this, ProfileActivity.class);	                			
		                	Message messaggio = (Message)list.getItemAtPosition(position);
		                	User user = new User();
		                	user.setUserID(messaggio.getMessageUserID().toString());
		                	user.setName(messaggio.getMessageUser());
		                	intent.putExtra("user", user);
		                	startActivity(intent);
	                	}
	                }
	            });
	            alertDialog.show();
	        return true;
	        }
        });
        
        pBar = (ProgressBar)findViewById(R.id.pB3);
        // Tints the spinner's indeterminate drawable red.
        pBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        
        // Pulls on this layout end up in refreshTask below.
        addPullToRefreshWithLayout(findViewById(R.id.ptr_layout));
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The list is reloaded each time the screen comes back, starting with the true-argument
		// load.
		new DownloadCacheTask().executeAsyncTask();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU.FRIENDS, 0, getString(R.string.friends)).setIcon(R.drawable.btn_friends2).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button toggles lock, and the friends item only opens the friends screen while
		// unlocked.
		if(item.getItemId()==android.R.id.home)
			lock = !lock;
		if(!lock) {
			if(item.getItemId()==MENU.FRIENDS) {
				Intent intent = new Intent(this, UserListActivity2.class);
	    		startActivity(intent);
			}
		}
		
    	return super.onOptionsItemSelected(item);
    }
	
	@Override
	protected void refreshTask() {
		super.refreshTask();
		// After the base class's work, conversations are fetched again with the false argument.
		new RefreshTask().executeAsyncTask();
	}

	/**
	 * The first load of the list; it hides everything but the spinner, then hands off to a
	 * RefreshTask.
	 */
	private class DownloadCacheTask extends MyAsyncTask<Object, Void, Void> {
		
		private List<Message> messagesTmp;
	
		@Override
		protected void onPreExecute() {
			if(isRunning) {
				runOnUiThread(new Runnable() {
					public void run() {
						noConnectionLayout.setVisibility(View.GONE);
						list.setVisibility(View.GONE);
				    	pBar.setVisibility(View.VISIBLE);
				    	noConv.setVisibility(View.GONE);
					}
				});
			}
		}
	      
		@Override
		protected Void doInBackground(Object... params) {
			// Fetched with true; RefreshTask uses false.
			messagesTmp = ConnectionUtil.getConversations(iPlaceApplication.getMyUser(), true);
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
			if(isRunning) {
				runOnUiThread(new Runnable() {
					public void run() {
						// Old rows are cleared even when the fetch failed.
						messages.clear();
						if(messagesTmp!=null && !messagesTmp.isEmpty())
							messages.addAll(messagesTmp);
						else
							noConv.setVisibility(View.VISIBLE);
						adapter.notifyDataSetChanged();
						list.setVisibility(View.VISIBLE);
						pBar.setVisibility(View.GONE);
						// A null result hides the no-conversations view, leaving an empty list;
						// only an empty result shows it.
						if(messagesTmp==null)
							noConv.setVisibility(View.GONE);
						else if(messagesTmp.isEmpty())
							noConv.setVisibility(View.VISIBLE);
						
						// Pull-to-refresh is enabled only after this first load, then a second
						// load with false follows.
						setRefresh(true);
						new RefreshTask().executeAsyncTask();
					}
				});
			}
		}
    }
	
	/**
	 * Loads conversations with the false argument, from pull-to-refresh or after
	 * DownloadCacheTask.
	 */
	private class RefreshTask extends MyAsyncTask<Void, Void, Void> {
		
		private List<Message> messagesTmp;

		public RefreshTask() {}
		
		@Override
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// The no-connection view is hidden before the request, so it is shown again
                	// only if this load fails.
                	noConnectionLayout.setVisibility(View.GONE);
                }
			});
		}
	      
		@Override
		protected Void doInBackground(Void... params) {
			messagesTmp = ConnectionUtil.getConversations(iPlaceApplication.getMyUser(), false);
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
			if(isRunning) {
				runOnUiThread(new Runnable() {
					public void run() {
						// A null result keeps the current rows and shows the no-connection view;
						// otherwise the rows are replaced.
						if(messagesTmp!=null)
							messages.clear();
						else
							noConnectionLayout.setVisibility(View.VISIBLE);
						if(messagesTmp!=null)
							messages.addAll(messagesTmp);
						// With no rows, the no-conversations view appears only when the
						// no-connection view is hidden, so a failed first load shows just the
						// no-connection view.
						if(messages.isEmpty())
							if(noConnectionLayout.getVisibility()==View.GONE)
								noConv.setVisibility(View.VISIBLE);
							else
								noConv.setVisibility(View.GONE);
						else
							noConv.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
						list.setVisibility(View.VISIBLE);
						// Called after every refresh, including a failed one.
						notifyPullToRefresh();
					}
				});
			}
		}
    }
	
	/**
	 * Archives one conversation on the server and then reloads the list from scratch.
	 */
	private class DeleteConversationTask extends MyAsyncTask<Object, Void, Void> {
		
		private String convId;
		
		public DeleteConversationTask (String convId) {
	         this.convId = convId;
	     }
	
		@Override
		protected void onPreExecute() {
			if(isRunning) {
				runOnUiThread(new Runnable() {
					public void run() {
						pBar.setVisibility(View.VISIBLE);
						list.setVisibility(View.GONE);
						noConv.setVisibility(View.GONE);
					}
				});
			}
		}
	      
		@Override
		protected Void doInBackground(Object... params) {
			// The call's result is not used; the reload that follows shows whatever the server now
			// returns.
			ConnectionUtil.deleteConversation(iPlaceApplication.getMyUser(), convId);
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
			if(isRunning) {
				runOnUiThread(new Runnable() {
					public void run() {
						// A new DownloadCacheTask rebuilds the list and chains its own
						// RefreshTask.
						new DownloadCacheTask().executeAsyncTask();
					}
				});
			}
		}
    }

}
