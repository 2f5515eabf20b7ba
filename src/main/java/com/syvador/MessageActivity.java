/*
 * Shows one conversation's messages and keeps them current by polling. A Handler reposts
 * refreshRunnable every REFRESH_TIMER ms, and each run starts a CheckNewMessagesTask that asks the
 * server how many messages are new. When that count is positive, or on the first check, it chains
 * a DownloadMessagesTask, which replaces the list contents and schedules the next poll; otherwise
 * the check schedules it itself. Sending (SetMessageTask) and deleting (DeleteMessageTask) stop
 * the poll through the shared loading flag and removeCallbacks, then resume it by chaining a
 * download or a check. onPause stops the timer and cancels the tracked check, and onResume starts
 * a new check.
 */
package com.syvador;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvador.adapter.MessageAdapter;
import com.syvador.bean.Message;
import com.syvador.bean.User;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends FirstActivity {
	
	private String profileName;
	private String idProfileFB;
	/**
	 * "0" means no conversation exists yet: downloads then make no request, and SetMessageTask
	 * replaces the value with the id the server returns for a sent message.
	 */
	private String idConv;
	private EditText messageText;
	/**
	 * Shared with the adapter, so it is changed in place and never reassigned. Null entries are
	 * placeholders: one added in onCreate, one appended per send and one set per delete in
	 * progress; the long-click handler ignores them.
	 */
	List<Message> messages;
	private MessageAdapter adapter;
	private View noMessages;
	private View pubButton;
	private ListView list;
	/**
	 * Filled from resources in onCreate. showPreDialog picks the action by comparing the chosen
	 * label with these, so if both strings were equal every choice would take the erase branch.
	 */
	private static String CANCELLA = "";
	private static String COPIA = "";
	
	private Handler refreshHandler;
    private Runnable refreshRunnable;
    
    private CheckNewMessagesTask task;
    
    /**
     * Set true while a download marks new messages, and cleared by a runnable posted to the list
     * after the adapter refresh, so it stays true until that posted work runs; read through
     * isFlag.
     */
    private boolean flag;
    /**
     * True from a task's onPreExecute until a download ends or a check finds nothing new;
     * refreshRunnable does not start a check while it is set.
     */
    private boolean loading;
    /**
     * Delay in milliseconds between the end of one poll and the next check.
     */
    private static final int REFRESH_TIMER = 5000;
    
    /**
     * Makes the first check download even when the server reports zero new messages; cleared once
     * that download is started.
     */
    private boolean firstTime;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.message_layout);
        
        CANCELLA = getString(R.string.erase);
        COPIA = getString(R.string.copy);
        
        list = (ListView) findViewById(R.id.listView1);

        profileName = getIntent().getStringExtra("username");
        idProfileFB = getIntent().getStringExtra("user");
        idConv = getIntent().getStringExtra("id_conversation");

        noMessages = findViewById(R.id.noMessages);
        pubButton = findViewById(R.id.pubButton);
        pubButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publishMessage();
			}
		});
        
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        setTitle(profileName);
                
        messages = new ArrayList<Message>();
        // A single placeholder so the list has one entry before the first download replaces the
        // contents.
        messages.add(null);
     
        adapter = new MessageAdapter(this, messages);
        // Always-scroll keeps the view at the bottom as rows are added; DeleteMessageTask turns it
        // off while a delete runs.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        list.setAdapter(adapter);
        
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				Message message = (Message)list.getItemAtPosition(position);
				if(message!=null) {
					// The id goes as a string; the position is passed too, but DeleteMessageTask
					// looks the row up again by this id.
					showPreDialog(String.valueOf(message.getMessageId()), position);
				}
				return true;
			}
        });

        messageText = (EditText) findViewById(R.id.editText1);
        messageText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only the key-down of Enter sends; the matching key-up returns false, so one
				// press sends once.
				if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					publishMessage();
					handled = true;
				}
				return handled;
			}
		});
        
        refreshHandler = new Handler();
        refreshRunnable = new Runnable() {
            public void run() {
                // Skipped while another task holds loading; that task reschedules the runnable
                // when it ends.
                if(!loading) {
                	// The previous check is cancelled before the new one starts, so task refers to
                	// at most one running check.
                	if(task!=null && !task.isCancelled()) {
                        task.cancel(true);
                        task = null;
                	}
                	 
                	task = new CheckNewMessagesTask();
                	task.executeAsyncTask();
                }
            }
        };
        
        firstTime = true;
        
    }
	
	@Override
    public void onPause() {
        super.onPause();
        // Removing the pending runnable stops the timer between checks.
        refreshHandler.removeCallbacks(refreshRunnable);
        if(task!=null && !task.isCancelled()) {
            task.cancel(true);
            task = null;
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Tracked in task, so onPause cancels it before it can reschedule polling.
		task = new CheckNewMessagesTask();
		task.executeAsyncTask();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Both items are always shown as icons; their ids are matched in onOptionsItemSelected.
		menu.add(0, MENU.TO_MESSAGE_LIST, 0, getString(R.string.messages)).setIcon(R.drawable.btn_send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, MENU.TO_USER_PROFILE, 0, getString(R.string.profile)).setIcon(R.drawable.btn_notification).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==MENU.TO_MESSAGE_LIST) {
			Intent intent = new Intent(this, MessageListActivity.class);
			startActivity(intent);
		}
		
		if(item.getItemId()==MENU.TO_USER_PROFILE) {
			Intent intent = new Intent(this, ProfileActivity.class);
			// The profile screen receives a User holding only the id and name taken from this
			// screen's intent.
			User user = new User();
			user.setUserID(idProfileFB);
			user.setName(profileName);
			intent.putExtra("user", user);
			startActivity(intent);
		}
		
    	// The two ifs are independent, and the superclass handler is called for every item.
    	return super.onOptionsItemSelected(item);
    }


	private void publishMessage() {
		// Blank or whitespace-only text is ignored; the untrimmed text is what is sent.
		if(!messageText.getText().toString().trim().equals("")) {
			new SetMessageTask(messageText.getText().toString()).executeAsyncTask();
			// Cleared right after the task starts, since the task already holds its own copy of
			// the text.
			messageText.setText("");
		}
	}
	
	/**
	 * Offers erase and copy for a long-pressed message; erase goes through a confirmation dialog
	 * first.
	 */
	public void showPreDialog(final String messageID, final int position) {
		ArrayList<String> itemsList = new ArrayList<String>();
    	itemsList.add(CANCELLA);
    	itemsList.add(COPIA);
        final String [] items = itemsList.toArray(new String[itemsList.size()]);
        //si crea la lista
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
        	@SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int indexItem){
        		if(items[indexItem].equals(CANCELLA)) {
        			showAlertDialog(messageID, position);
        		} else if(items[indexItem].equals(COPIA)) {
        			// Before Honeycomb the older text clipboard is used; from Honeycomb on the
        			// text goes in as plain ClipData with an empty label.
        			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        				android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        				// The text is read from messages at the long-pressed position.
        				clipboard.setText(messages.get(position).getMessage());
            		} else {
            			android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            			ClipData clip = ClipData.newPlainText("", messages.get(position).getMessage());
            			clipboard.setPrimaryClip(clip);
            		}
        		}
            }
        });
        alertDialog.show();
    }

	
	/**
	 * Confirming starts the delete; cancelling only dismisses the dialog.
	 */
	public void showAlertDialog(final String messageID, final int position) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.warning));
		alertDialog.setMessage(getString(R.string.delete_message));
		alertDialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new DeleteMessageTask(messageID, position).executeAsyncTask();
			}
		});
		alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}
	
	public boolean isFlag() {
		return flag;
	}
	
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
	
	
	/**
	 * Fetches the whole conversation and replaces the list contents; newMessages is how many
	 * trailing messages get marked as new.
	 */
	private class DownloadMessagesTask extends MyAsyncTask<Void, Void, Void> {

		private int newMessages;
		private List<Message> messagesTmp;
		
		DownloadMessagesTask (int newMessages) {
	         this.newMessages = newMessages;
	     }
		
		@Override
		protected void onPreExecute() {
			if(isRunning) {
				runOnUiThread(new Runnable() {
					public void run() {
						loading = true;
						refreshHandler.removeCallbacks(refreshRunnable);
					}
				});
			}
		}
	      
		@Override
		protected Void doInBackground(Void... params) {
			// With no conversation no request is made; an empty result is set on the UI thread and
			// the empty view is shown.
			if(!idConv.equals("0")) {
				messagesTmp = ConnectionUtil.getMessages(iPlaceApplication.getMyUser(), idConv);
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						messagesTmp = new ArrayList<Message>();
						noMessages.setVisibility(View.VISIBLE);
					}
				});
			}
			
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
			if(isRunning) {
				runOnUiThread(new Runnable() {
					public void run() {
						// A null result leaves the current rows, but the adapter is still notified
						// and polling is rescheduled.
						if(messagesTmp!=null) {
							if(!messagesTmp.isEmpty()) {
								noMessages.setVisibility(View.GONE);
								list.setVisibility(View.VISIBLE);
								
								// The first message, and each one whose getData differs from the
								// one before it, is made visible: data values A, A, B give true,
								// false, true.
								messagesTmp.get(0).setVisible(true);
								for(int i = 1; i<messagesTmp.size(); i++) 
									if(!(messagesTmp.get(i-1).getData()).equalsIgnoreCase(messagesTmp.get(i).getData()))
										messagesTmp.get(i).setVisible(true);
								// The last newMessages entries are marked new: with 10 messages
								// and newMessages 3 that is indices 7, 8 and 9; with 0 the loop
								// does not run and flag is not set.
								for(int i = messagesTmp.size() - newMessages; i<messagesTmp.size(); i++) {
									messagesTmp.get(i).setNew(true);
									setFlag(true);
								}
								messagesTmp.get(messagesTmp.size()-1).setLast(true);
								// Contents are replaced in place because the adapter holds this
								// same list.
								messages.clear();
								messages.addAll(messagesTmp);
							} else {
								messages.clear();
								list.setVisibility(View.GONE);
								noMessages.setVisibility(View.VISIBLE);
							}
						}
						
						adapter.notifyDataSetChanged();
						
						list.post(new Runnable() {
							public void run() {
								setFlag(false);
							}
						});
						
						loading = false;
						// Polling resumes here, at the end of every download.
						refreshHandler.postDelayed(refreshRunnable, REFRESH_TIMER);
					}
				});
			}
		}
    }
	
	/**
	 * Sends the typed text, then reloads the conversation.
	 */
	private class SetMessageTask extends MyAsyncTask<Object, Void, Void> {
		
		private String msg;
		
		SetMessageTask (String msg) {
	         this.msg = msg;
	     }
		
		@Override
		protected void onPreExecute() {
			if(isRunning) {
				runOnUiThread(new Runnable() {
					public void run() {
						loading = true;
						noMessages.setVisibility(View.GONE);
						refreshHandler.removeCallbacks(refreshRunnable);
						// A null placeholder is appended while the send runs; the download that
						// follows replaces the whole list, which removes it.
						messages.add(messages.size(), null);
						adapter.notifyDataSetChanged();
						list.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	      
		@Override
		protected Void doInBackground(Object... params) {
			String result = ConnectionUtil.setMessage(iPlaceApplication.getMyUser(), idProfileFB, idConv, msg);
			// Later checks and downloads use the conversation id the server returns, e.g. moving
			// off "0" after the first send.
			if(result!=null)
				idConv = result;
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
			// Downloading with 0 marks no message as new, and the download restarts polling when
			// it ends.
			new DownloadMessagesTask(0).executeAsyncTask();
		}
    }
	
	/**
	 * Asks the server for the number of new messages and decides whether to download or just wait.
	 */
	private class CheckNewMessagesTask extends MyAsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			if(isRunning) {
				runOnUiThread(new Runnable() {
					public void run() {
						loading = true;
						refreshHandler.removeCallbacks(refreshRunnable);
					}
				});
			}
		}
		
	    @Override
	    protected Integer doInBackground(Void... params) {
	    	return ConnectionUtil.checkConversation(iPlaceApplication.getMyUser(), idConv);
	    }
	    
	    @Override
		protected void onPostExecute(final Integer newMessages) {
	    	// The first check always downloads; later ones download only for a positive count,
	    	// otherwise loading is cleared and the next poll is scheduled unless this task was
	    	// cancelled.
	    	if(newMessages > 0 || firstTime) {
		        new DownloadMessagesTask(newMessages).executeAsyncTask();
		        firstTime = false;
	    	} else {
	    		loading = false;
				if(!isCancelled()) {
					refreshHandler.postDelayed(refreshRunnable, REFRESH_TIMER);
				}
	    	}
	    }
	}
	
	/**
	 * Deletes one message on the server while its row is blanked in the list.
	 */
	private class DeleteMessageTask extends MyAsyncTask<Object, Void, String> {
		
		private String idMsg;
		private int position;
		private Message message;
		
		DeleteMessageTask (String idMsg, int position) {
	         this.idMsg = idMsg;
	         this.position = position;
	     }
		
		@Override
		protected void onPreExecute() {
			if(isRunning) {
				runOnUiThread(new Runnable() {
					public void run() {
						loading = true;
						// Transcript mode is off during the delete so the list does not jump to
						// the bottom. It is turned back on in a runnable posted once the delete
						// returns.
						list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
						refreshHandler.removeCallbacks(refreshRunnable);
						// An earlier delete may have ended while the dialogs were open: the row is
						// found again by the message's id.
						for(int i = 0; i < messages.size(); i++)
							if(messages.get(i) != null && idMsg.equals(String.valueOf(messages.get(i).getMessageId())))
								position = i;
						// The row becomes null while the delete runs. In onPostExecute it is removed
						// once the server answers, and shows the message again when the call fails.
						message = messages.set(position, null);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
		
		@Override
		protected String doInBackground(Object... params) {
	    	// A non-null result is treated as success in onPostExecute.
	    	return ConnectionUtil.deleteMessage(iPlaceApplication.getMyUser(), idMsg, idConv);
	    }
	    
	    @Override
		protected void onPostExecute(String result) {
	    	// The row is found again: a send's reload may have replaced the list, bringing the
	    	// message back, and another delete may have shifted it. Sending rows sit at the end,
	    	// after the blank row of a delete.
	    	int row = messages.indexOf(message);
	    	// If the message is no longer in the list, the first null entry is taken as its row.
	    	if(row < 0)
	    		row = messages.indexOf(null);
	    	if(row >= 0 && result != null)
	    		messages.remove(row);
	    	else if(row >= 0 && messages.get(row) == null)
	    		messages.set(row, message);
	    	adapter.notifyDataSetChanged();
	    	list.post(new Runnable() {
                @Override
                public void run() {
                	list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
            });
	    	
	    	// Resumes the check/poll cycle, which stopped in onPreExecute. Tracked like the others,
	    	// so onPause cancels it.
	    	task = new CheckNewMessagesTask();
	    	task.executeAsyncTask();
	    }
    }
	
}
