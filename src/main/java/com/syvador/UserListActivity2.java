/*
 * Shows a searchable, paged list of users, either as a photo grid or as a detailed list, fed from
 * one of three sources picked in a filter dialog. Each search-box edit restarts a delay timer that
 * calls loadList, which runs DownloadFriendListTask to fetch the first page and rebuild the
 * adapter. Scrolling to the end then runs this activity's run() on a new thread to fetch the next
 * page, which is appended on the UI thread. The shared users list may end with a null entry used
 * as the spinner row, and requestExecuted, cleared through handler after each page, stops a second
 * page fetch from starting while one is pending. In load or invite mode the friend list is used to
 * pick users, whose ids go back to the caller or are invited.
 */
package com.syvador;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvador.adapter.UserListAdapter2;
import com.syvador.adapter.UserPhotoAdapter;
import com.syvador.bean.User;
import com.syvador.bean.UsersList;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.Constants;
import com.syvador.util.GenericUserUtil;
import com.syvador.util.JSONUtil;
import com.syvador.util.MyAsyncTask;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Runnable so each next-page fetch can start a plain Thread on this activity, with
 * run() doing the request.
 */
@SuppressLint("HandlerLeak")
public class UserListActivity2 extends BaseActivity implements Runnable {
	
	/**
	 * TAG
	 */
	private static final String TAG = UserListActivity2.class.getName();
	/**
	 * User list filters.
	 */
	public static final int USERS_FB = 2;
	/**
	 * These values are also row positions in the filter dialog: its click handler stores the
	 * clicked index straight into lastFilter, so row 0 must be USERS_QDN, row 1 USERS_MY_CITY and
	 * row 2 USERS_FB.
	 */
	private static final int USERS_MY_CITY = 1;
	private static final int USERS_QDN = 0;
	/** Menu item ids **/
	private static final int MENU_FILTER = 13;
	private static final int MENU_DONE = 15;
	private static final int MENU_INVITE = 16;
	private static final int MENU_SHOW = 17;
	/** Reload immediately on next text change **/
	private static boolean reset;
	/**
	 * When true, image loading pauses during touch scrolling or flinging, and it resumes once
	 * scrolling goes idle.
	 */
	private static boolean pauseOnScroll = true;
	private static boolean pauseOnFling = true;
	/** Data **/
	private boolean allItemsRetrieved;
	private UserListAdapter2 adapter;
	/** Users already selected, passed in by the caller **/
	public HashMap<String, User> alreadySelectedUsers;
	/**
	 * Grid column count worked out in onCreate from the screen width and exposed through
	 * getColumns.
	 */
	private int columns;
	private GridView grid;
	/** If invite button clicked. Needed for back pressed **/
	private boolean inviteClicked;
	/** Invite mode. **/
	private boolean isFromInvite;
	/**
	 * Set from the "from_load" extra; like invite mode, it forces the friend filter and turns the
	 * menu into a single Done action.
	 */
	private boolean isFromLoading;
	/**
	 * True while a first page loads or a user check runs; onItemListClick ignores taps while it is
	 * set.
	 */
	private boolean isLoading;
	private ListView list;
	/** Last filter used **/
	private int lastFilter;
	/** Last user Id **/
	private long lastUserId;
	private View noUser;
	/**
	 * Page number used only by the friend filter. The first-page download resets it to 1 and run()
	 * increments it before each next page; the other filters page by lastUserId instead.
	 */
	private int page;
	private ProgressBar pBar;
	/**
	 * Set just before a next-page thread starts and cleared by handler once run() ends.
	 */
	private boolean requestExecuted;
	private EditText searchText;
	/** Selected users. **/
	public HashMap<String, User> selectedUsers;
	/** Timer. **/
	private Timer timer;
	/** User filter **/
	private String userFilter;
	
	/**
	 * Grid-mode adapter. Both adapters are built over the same users list.
	 */
	private UserPhotoAdapter userPhotoAdapter;

	/**
	 * Shared backing list for both adapters. A trailing null marks the spinner row, so any code
	 * reading it must allow for null entries.
	 */
	private List<User> users;
	/** List type. **/
	private TYPES type = TYPES.GRID;
	
	/** ENUMS **/
	public enum TYPES {
		GRID, LIST
	}

	/**
	 * Gives the same paging state that a fresh first-page download sets again.
	 */
	public UserListActivity2() {
		lastUserId = -1;
		page = 1;
		allItemsRetrieved = false;
		isLoading = false;
		lastFilter = USERS_QDN;
	}

	/**
	 * SCROLL LISTENER
	 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		// Snapshot of the latest onScroll values, read by the end-of-list check in
		// onScrollStateChanged.
		private int currentFirstVisibleItem;
		private int currentVisibleItemCount;
		private int totalViewItem;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			currentFirstVisibleItem = firstVisibleItem;
			currentVisibleItemCount = visibleItemCount;
			totalViewItem = totalItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				ImageLoader.getInstance().resume();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				if (pauseOnScroll) {
					ImageLoader.getInstance().pause();
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				if (pauseOnFling) {
					ImageLoader.getInstance().pause();
				}
				break;
			}

			// Runs on every scroll-state change, including idle, once the last item is visible.
			// Example: first visible 20 plus 10 visible equals 30 total, so the next page is
			// fetched unless one is pending or all are retrieved.
			if (((currentFirstVisibleItem + currentVisibleItemCount) == totalViewItem)
					&& !requestExecuted && !allItemsRetrieved) {
				requestExecuted = true;
				// run() does network I/O, so it runs on its own thread and posts its result back
				// with runOnUiThread.
				Thread thread = new Thread(UserListActivity2.this);
				thread.start();
			}
		}
	};

	/** Handler. For request execute. **/
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created on the UI thread, and run() sends this message after posting
			// its page update, so the update runs first and the flag clears only after the page is
			// appended.
			requestExecuted = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_list_layout2);
		lastBtnPressed = LEFT_MENU.PEOPLE;
		setDrawerLayout();
		/** Flags **/
		isFromLoading = getIntent().getBooleanExtra("from_load", false);
		isFromInvite = getIntent().getBooleanExtra("from_invite", false);
		/** User already selected if needed. **/
		String alreadySelected = getIntent().getStringExtra("user");
		// The caller passes ids joined by ';' in the "user" extra. For example, "12;34" gives the
		// keys "12" and "34" with null values. Only the keys are looked up later, to mark those
		// friends as already clicked.
		alreadySelectedUsers = new HashMap<String, User>();
		if (alreadySelected != null && !alreadySelected.trim().equals("")) {
			String[] arrayAlreadySelected = alreadySelected.split(";");
			for (String selected : arrayAlreadySelected) {
				alreadySelectedUsers.put(selected, null);
			}
		}
		/** Timer **/
		timer = new Timer();
		/** Search Edit text **/
		searchText = (EditText) findViewById(R.id.searchText);
		searchText.addTextChangedListener(new SearchTextWatcher());
		searchText.clearFocus();
		/** ProgressBar **/
		pBar = (ProgressBar) findViewById(R.id.pB6);
		pBar.getIndeterminateDrawable().setColorFilter(Color.RED,
				PorterDuff.Mode.MULTIPLY);
		/** Layouts and adapter **/
		noUser = findViewById(R.id.noUser);
		list = (ListView) findViewById(R.id.list);
		grid = (GridView) findViewById(R.id.grid);
		// Column width is 70dp in pixels. Example: density 2 and width 1080 give 1080 / 140 = 7.7,
		// truncated to 7 columns.
		float scalefactor = getResources()
				.getDisplayMetrics().density * 70;
		int width = getResources()
				.getDisplayMetrics().widthPixels;
		columns = (int) (width / scalefactor);
		grid.setNumColumns(columns);
		/** Users **/
		users = new ArrayList<User>();
		/** SelectedUser **/
		selectedUsers = new HashMap<String, User>();
		/** LastFilter used **/
		lastFilter = getIntent().getIntExtra("index", USERS_QDN);
		/** Check Flags **/
		if (isFromInvite || isFromLoading) {
			lastFilter = USERS_FB;
		}
		/** Load List **/
		loadList();
	}

	@Override
	public void onDestroy() {
		// Ends the search timer's thread, which would otherwise outlive the screen.
		clearTimerTask();
		super.onDestroy();
	}
	
	public int getColumns() {
		return columns;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Normal browsing gets the invite, show and filter actions. Load or invite mode gets only
		// the Done action that ends the selection.
		if (!isFromLoading && !isFromInvite) {
			/** Invite option **/
			if (lastFilter == USERS_FB && !isFromInvite) {
				menu.add(Menu.NONE, MENU_INVITE, Menu.NONE,
						R.string.invite).setIcon(R.drawable.btn_friends3)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			/** Show as list **/
			if (lastFilter != USERS_FB) {
				/** Check type list **/
				menu.add(Menu.NONE, MENU_SHOW, Menu.NONE, R.string.show)
						.setIcon(
								type == TYPES.GRID ? R.drawable.btn_list
										: R.drawable.btn_grid)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			/** Show options **/
			menu.add(Menu.NONE, MENU_FILTER, Menu.NONE, R.string.filter)
					.setIcon(R.drawable.btn_menu)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			// Done's handler either sends invites or returns the selection, depending on
			// isFromInvite.
			menu
					.add(Menu.NONE, MENU_DONE, Menu.NONE,
							getString(R.string.add_photo))
					.setIcon(R.drawable.btn_done)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// lock is inherited state that the home button toggles. While it is true, none of this
		// activity's menu items are handled.
		if (item.getItemId() == android.R.id.home) {
			lock = !lock;
		}
		if (!lock) {
			/** Check item id. **/
			switch (item.getItemId()) {
			// inviteClicked records that invite mode began from this menu, so Back leaves invite
			// mode instead of closing the screen.
			case MENU_INVITE:
				inviteClicked = true;
				isFromInvite = true;
				supportInvalidateOptionsMenu();
				loadList();
				break;
			case MENU_SHOW:
				if (type == TYPES.GRID) {
					type = TYPES.LIST;
				} else {
					type = TYPES.GRID;
				}
				supportInvalidateOptionsMenu();
				/** 
				 * This helps also to stop loading. From filter request.
				 * It calls loadList as it is.
				 * */
				reset = true;
				// Emptying the text fires afterTextChanged, which sees reset and calls loadList at
				// once with an empty filter, skipping the delay.
				searchText.setText("");
				break;
			case MENU_FILTER:
				showAlertDialog();
				break;
			case MENU_DONE:
				// Invite mode sends one invite with the ids joined by commas. Example: ids 5 and 9
				// build "5,9," and the trailing comma is trimmed to "5,9".
				if (isFromInvite()) {
					if (!(selectedUsers == null || selectedUsers.isEmpty())) {
						String friendsId = "";
						for (String key : selectedUsers.keySet()) {
							User tmpUser = selectedUsers.get(key);
							friendsId = friendsId + tmpUser.getUserID() + ",";
						}
						// The length check keeps substring(0, -1) from running on an empty string.
						if (friendsId.length() != 0) {
							friendsId = friendsId.substring(0,
									friendsId.length() - 1);
						}
						GenericUserUtil.inviteUser(UserListActivity2.this,
								friendsId);
						// After inviting, it leaves invite mode, clears the selection and reloads
						// the plain friend list.
						isFromInvite = false;
						supportInvalidateOptionsMenu();
						selectedUsers.clear();
						adapter.notifyDataSetChanged();
						loadList();
					} else {
						Toast.makeText(UserListActivity2.this,
								getString(R.string.no_friend_tagged),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// Returns the selection to the caller as ids and names joined by ';', with
					// names passed through JSONUtil.encodeUTF8, plus the count. Example: two users
					// give "5;9" and number 2. The order follows HashMap iteration, not the order
					// of selection.
					String friendsId = "";
					String friendsName = "";
					if (!(selectedUsers == null || selectedUsers.isEmpty())) {
						for (String key : selectedUsers.keySet()) {
							User tmpUser = selectedUsers.get(key);
							friendsId = friendsId + tmpUser.getUserID() + ";";
							friendsName = friendsName
									+ JSONUtil.encodeUTF8(tmpUser.getName())
									+ ";";
						}
						if (friendsId.length() != 0) {
							friendsId = friendsId.substring(0,
									friendsId.length() - 1);
							friendsName = friendsName.substring(0,
									friendsName.length() - 1);
						}
						Intent data = new Intent();
						data.putExtra("friends_id", friendsId);
						data.putExtra("friends_name", friendsName);
						data.putExtra("number", selectedUsers.size());
						setResult(RESULT_OK, data);
					} else {
						// An empty selection still returns RESULT_OK, but with no extras.
						setResult(RESULT_OK);
					}
					finish();
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				}
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public void showAlertDialog() {
		// The item order must match the filter constants, because the clicked index becomes
		// lastFilter.
		final Item[] items = { new Item(getString(R.string.users_qdn),
				R.drawable.ic_menu_allfriends_qdn), new Item(
				getString(R.string.users_my_city),
				R.drawable.ic_menu_allfriends_my_city), new Item(
				getString(R.string.users_fb),
				R.drawable.ic_menu_allfriends_fb) };
		ListAdapter alertAdapter = new ArrayAdapter<Item>(this,
				android.R.layout.select_dialog_item, android.R.id.text1, items) {
			@SuppressWarnings("deprecation")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds(
						items[position].icon, 0, 0, 0);
				// Converts 5dp to pixels, rounded by adding 0.5. Example: density 1.5 gives 7.5 +
				// 0.5 = 8px.
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp5);
				return v;
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.filter)).setAdapter(alertAdapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						// When the inherited no_fb flag is set, picking the friend or my-city row
						// shows a message and leaves the filter unchanged.
						if (no_fb && (item == USERS_FB || item == USERS_MY_CITY)) {
							showCheckNoFbMessage();
						} else {
							/** Leave invite mode. **/
							isFromInvite = false;
							lastFilter = item;
							supportInvalidateOptionsMenu();
							/**
							 * This helps also to stop loading. From filter request.
							 * It calls loadList as it is.
							 * */
							reset = true;
							searchText.setText("");
						}
					}
				}).show();
	}

	public void onItemListClick(int position) {
		if (!isLoading) {
			// position indexes users directly, so a tap on the null spinner row does nothing.
			User user = users.get(position);
			if (user != null) {
				if (lastFilter != USERS_FB) {
					goToUserProfile(user);
				} else {
					if (!isFromLoading && !isFromInvite) {
						// On friend rows, normal browsing checks the user on the server first; the
						// result decides between detail and invite.
						new CheckUserTask(position).executeAsyncTask();
					}
				}
			}
		}
	}

	/**
	 * May run on the search timer's thread, so the menu is refreshed with runOnUiThread. A
	 * non-empty search or the friend filter forces list mode before the download starts.
	 */
	private void loadList() {
		if (userFilter != null && !userFilter.equals("")) {
			type = TYPES.LIST;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					supportInvalidateOptionsMenu();
				}
			});
		}
		if (lastFilter == USERS_FB) {
			type = TYPES.LIST;
		}
		new DownloadFriendListTask().executeAsyncTask();
	}

	/**
	 * Cancels any pending delayed search. The Timer is then dropped because a cancelled Timer
	 * can't schedule again, so afterTextChanged makes a new one.
	 */
	private void clearTimerTask() {
		isLoading = false;
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/**
	 * Builds a fresh adapter for the current type and attaches the scroll listener. The hidden
	 * view keeps its old adapter.
	 */
	private void createAdapter() {
		switch (type) {
		case LIST:
			/** List Adapter. **/
			adapter = new UserListAdapter2(this, R.layout.user_item2, users);
			list.setAdapter(adapter);
			list.setOnScrollListener(onScrollListener);
			break;
		default:
			/** Grid Adapter. **/
			userPhotoAdapter = new UserPhotoAdapter(this, R.layout.user_photo_small_item, users);
			grid.setAdapter(userPhotoAdapter);
			grid.setOnScrollListener(onScrollListener);
			break;
		}
	}

	private void clearAdapter() {
		if (adapter != null) {
			adapter.clear();
		}

		if (userPhotoAdapter != null) {
			userPhotoAdapter.clear();
		}
	}

	/**
	 * Appends the page. After layout, if the last visible cell is the null spinner, the page
	 * didn't fill the screen and no scroll will come, so the spinner is removed and the next page
	 * fetched at once. The check position > 0 also excludes -1 (INVALID_POSITION).
	 */
	private void updateGrid(final List<User> usersTmp) {
		if (userPhotoAdapter != null) {
			update(usersTmp);
			userPhotoAdapter.notifyDataSetChanged();
			grid.post(new Runnable() {
				@Override
				public void run() {
					int lastVisiblePosition = grid.getLastVisiblePosition();
					if (users != null && lastVisiblePosition > 0
							&& lastVisiblePosition < users.size()) {
						if ((users.get(lastVisiblePosition) == null)
								&& !requestExecuted) {
							users.remove(lastVisiblePosition);
							userPhotoAdapter.notifyDataSetChanged();
							requestExecuted = true;
							Thread thread = new Thread(UserListActivity2.this);
							thread.start();
						}
					}
				}
			});
		}
	}

	/**
	 * Same end-of-page check as updateGrid, applied to the list view.
	 */
	private void updateList(final List<User> usersTmp) {
		if (adapter != null) {
			update(usersTmp);
			adapter.notifyDataSetChanged();
			list.post(new Runnable() {
				@Override
				public void run() {
					int lastVisiblePosition = list.getLastVisiblePosition();
					if (users != null && lastVisiblePosition > 0
							&& lastVisiblePosition < users.size()) {
						if ((users.get(lastVisiblePosition) == null)
								&& !requestExecuted) {
							users.remove(lastVisiblePosition);
							adapter.notifyDataSetChanged();
							requestExecuted = true;
							Thread thread = new Thread(UserListActivity2.this);
							thread.start();
						}
					}
				}
			});
		}
	}

	/**
	 * A null page counts as empty, and an empty page marks the end. The old spinner is removed
	 * before appending so it stays last, and a new one is added only while more pages may exist.
	 */
	private void update(List<User> usersTmp) {
		if (usersTmp == null) {
			usersTmp = new ArrayList<User>();
		}
		if (usersTmp.isEmpty()) {
			allItemsRetrieved = true;
		}
		if (!users.isEmpty() && users.get(users.size() - 1) == null) {
			users.remove(users.size() - 1);
		}
		users.addAll(usersTmp);
		if (lastFilter != USERS_FB) {
			if (users.size() > 0) {
				try {
					// For id-based paging, the last real user's id becomes the cursor for the next
					// request. If parsing fails, the previous lastUserId is kept.
					lastUserId = Long.parseLong(users.get(users.size() - 1)
							.getIdUtente());
				} catch (Exception e) {

				}
			} else {
				lastUserId = -1;
			}
		}
		/** If the list is empty, show no user message. **/
		if (users.isEmpty()) {
			// Only shown here; the next first-page download hides it again in onPreExecute.
			noUser.setVisibility(View.VISIBLE);
		}
		/** Add null for spinner. **/
		if (!allItemsRetrieved) {
			users.add(null);
		}
	}

	@Override
	public void run() {
		// userFilter stays null until the first download sets it to "", so a scroll before then
		// fetches nothing but still clears requestExecuted.
		List<User> usersTmp = null;
		if (userFilter != null) {
			page++;
			switch (lastFilter) {
			case USERS_QDN:
				usersTmp = ConnectionUtil.getQDNUserList(
						iPlaceApplication.getMyUser(), userFilter, lastUserId,
						type == TYPES.GRID);
				break;
			case USERS_MY_CITY:
				usersTmp = ConnectionUtil.getQDNMyCityUserList(
						iPlaceApplication.getMyUser(), userFilter, lastUserId,
						type == TYPES.GRID);
				break;
			case USERS_FB:
				usersTmp = ConnectionUtil.getFriendList(userFilter, page, Constants.FRIENDS_FB_FOR_PAGE);
				break;
			}
		}
		if (usersTmp != null) {
			if (usersTmp.isEmpty()) {
				allItemsRetrieved = true;
			}
			// The page is copied before being handed to the UI thread, which appends it by type.
			final List<User> usersCopy = new ArrayList<User>(usersTmp);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (type) {
					case LIST:
						updateList(usersCopy);
						break;
					default:
						updateGrid(usersCopy);
						break;
					}
				}
			});
		}
		// Sent even when the request fails, so a later scroll can try again.
		handler.sendEmptyMessage(0);
	}

	public void goToUserDetail(int position) {
		if (users.get(position) != null) {
			Intent intent = new Intent(this, ImageTransparentActivity.class);
			intent.putExtra("user", users.get(position).getUserID());
			// MY_CITY falls through to add the user list as well. For the friend filter neither
			// case matches, so only the user id is sent.
			switch (lastFilter) {
			case USERS_MY_CITY:
				intent.putExtra("from_my_city", true);
				// falls through to also pass the user list
			case USERS_QDN:
				UsersList list = new UsersList();
				list.setUserList(users);
				intent.putExtra("users", list);
				intent.putExtra("index", position);
				if (userFilter != null && !userFilter.equals("")) {
					intent.putExtra("filter", userFilter);
				}
				break;
			}
			startActivity(intent);
		}
	}

	private void goToUserProfile(User user) {
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("user", user);
		startActivity(intent);
	}

	private void inviteUser(User user) {
		GenericUserUtil.inviteUser(this, user.getUserID());
	}

	public boolean isFacebookList() {
		return lastFilter == USERS_FB;
	}

	public boolean isFromLoad() {
		return isFromLoading;
	}

	public boolean isFromInvite() {
		return isFromInvite;
	}

	/**
	 * Label and icon for a filter-dialog row. toString supplies the text that ArrayAdapter shows,
	 * and getView adds the icon on the left.
	 */
	public static class Item {
		public final String text;
		public final int icon;

		public Item(String text, Integer icon) {
			this.text = text;
			this.icon = icon;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	@Override
	public void onBackPressed() {
		// Only invite mode entered from the menu is undone here; invite mode set by the launching
		// intent lets Back close the screen.
		if (inviteClicked) {
			isFromInvite = false;
			inviteClicked = false;
			supportInvalidateOptionsMenu();
			selectedUsers.clear();
			adapter.notifyDataSetChanged();
			loadList();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Loads the first page for the current filter and search, resetting paging, then replaces the
	 * whole list and rebuilds the adapter.
	 */
	private class DownloadFriendListTask extends
			MyAsyncTask<Object, Void, Void> {

		private List<User> usersTmp;
		private int number;

		@Override
		protected void onPreExecute() {
			if (isRunning) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						number = takeANumber();
						isLoading = true;
						list.setVisibility(View.GONE);
						grid.setVisibility(View.GONE);
						pBar.setVisibility(View.VISIBLE);
						noUser.setVisibility(View.GONE);
						noConnectionLayout.setVisibility(View.GONE);
						switch (lastFilter) {
						case USERS_QDN:
							setTitle(getString(R.string.people));
							break;
						case USERS_MY_CITY:
							setTitle(getString(R.string.users_my_city));
							break;
						case USERS_FB:
							if (isFromInvite) {
								setTitle(getString(R.string.users_fb_invite));
							} else {
								setTitle(getString(R.string.users_fb));
							}
							break;
						}
					}
				});
			}
		}

		@Override
		protected Void doInBackground(Object... params) {
			// Resets paging for a fresh first page. Setting userFilter to "" also lets later
			// next-page fetches in run() go ahead.
			page = 1;
			if (userFilter == null) {
				userFilter = "";
			}
			lastUserId = -1;
			switch (lastFilter) {
			case USERS_QDN:
				usersTmp = ConnectionUtil.getQDNUserList(
						iPlaceApplication.getMyUser(), userFilter, lastUserId,
						type == TYPES.GRID);
				break;
			case USERS_MY_CITY:
				usersTmp = ConnectionUtil.getQDNMyCityUserList(
						iPlaceApplication.getMyUser(), userFilter, lastUserId,
						type == TYPES.GRID);
				break;
			case USERS_FB:
				usersTmp = ConnectionUtil.getFriendList(userFilter, page, Constants.FRIENDS_FB_FOR_PAGE);
				if (usersTmp != null) {
					if (!isFromInvite) {
						// Outside invite mode, the current user is put first in the friend list.
						usersTmp.add(0, iPlaceApplication.getMyUser());
					}
					if (!alreadySelectedUsers.isEmpty()) {
						for (User userTmp : usersTmp) {
							// Header rows are skipped. Friends whose ids came in the "user" extra
							// start out marked as clicked.
							if (!userTmp.isHeader()
									&& alreadySelectedUsers.containsKey(userTmp
											.getUserID())) {
								userTmp.setClicked(true);
							}
						}
					}
				}
				break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning) {
				if (isMyTurn(number)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A non-null result, even an empty one, replaces the list. A null
							// result is treated as a failure and shows the no-connection layout.
							if (usersTmp != null) {
								users.clear();
								allItemsRetrieved = false;
								clearAdapter();
								createAdapter();
								switch (type) {
								case LIST:
									updateList(usersTmp);
									// Scrolls the rebuilt list back to the top.
									list.setSelectionAfterHeaderView();
									list.setVisibility(View.VISIBLE);
									break;
								default:
									updateGrid(usersTmp);
									grid.setVisibility(View.VISIBLE);
									break;
								}
							} else {
								noConnectionLayout.setVisibility(View.VISIBLE);
							}
							pBar.setVisibility(View.GONE);
							isLoading = false;
						}
					});
				}
			}
		}
	}

	/**
	 * Asks the server about the tapped user. The user is captured when the task is built, so later
	 * list changes can't change who is checked or invited.
	 */
	private class CheckUserTask extends MyAsyncTask<Void, Void, Boolean> {

		private int position;
		private User user;

		public CheckUserTask(int position) {
			this.position = position;
			user = users.get(position);
		}

		@Override
		protected void onPreExecute() {
			if (isRunning) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isLoading = true;
						pBar.setVisibility(View.VISIBLE);
					}
				});
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return ConnectionUtil.checkUser(user.getUserID());
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (isRunning) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isLoading = false;
						pBar.setVisibility(View.GONE);
						// True opens the detail screen, if the row still holds that user: a
						// search reload may have replaced the list meanwhile. False sends an
						// invite to that user instead.
						if (result) {
							if (position < users.size() && users.get(position) == user) {
								goToUserDetail(position);
							}
						} else {
							inviteUser(user);
						}
					}
				});
			}
		}
	}

	/** Search text watcher. **/
	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			isLoading = true;
			final String text = searchText.getText().toString().trim();
			/** Stop loading. **/
			clearTimerTask();
			userFilter = text;
			// reset is set by the filter and show actions, which need an immediate reload.
			if (reset) {
				loadList();
				reset = false;
			} else {
				// The task calls loadList on the timer's own thread after
				// Constants.MILLISECONDS_TO_START_SEARCH.
				timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						loadList();
					}
				}, Constants.MILLISECONDS_TO_START_SEARCH);
			}
		}
	}
}
