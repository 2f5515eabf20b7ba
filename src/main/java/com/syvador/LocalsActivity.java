/*
 * Shows a list of places in one of three modes, held in pageType: Facebook places queried with the
 * device location, gallery places, and followed places. A DownloadLocalsTask resets paging and
 * replaces the whole list; it starts on resume, on pull-to-refresh, on a mode picked in the filter
 * dialog, or on a delayed search. Later pages come from run() on a plain thread once the list is
 * scrolled to its end. updateGrid appends those pages and keeps a null entry at the tail while
 * more may exist. Each load applies its results only while isMyTurn holds for the number it took
 * when it began.
 */
package com.syvador;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvador.adapter.GenericLocalAdapter;
import com.syvador.bean.Local;
import com.syvador.positionservice.GPSTracker;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.Constants;
import com.syvador.util.GenericLocalUtil;
import com.syvador.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity with the list of locals.
 */
@SuppressLint("HandlerLeak")
public class LocalsActivity extends BaseActivity implements Runnable {

	@SuppressWarnings("unused")
	private static final String TAG = LocalsActivity.class.getName();
	/**
	 * Values 0 to 2 double as the row indexes of the filter dialog, whose chosen index becomes
	 * pageType as is, so the dialog's item order must match them.
	 */
	public static final int FB_PLACES = 0;
	private static final int PHOTOGALLERY_PLACES = 1;
	private static final int FOLLOW_PLACE = 2;

	private static final int DIALOG_FOLLOW = 1;
	private ListView list;
	private GenericLocalAdapter adapter;
	private List<Local> locals;
	public int pageType;
	/**
	 * True while a next-page thread is running; set before the thread starts and cleared through
	 * handler once run() ends, so scroll events don't start a second fetch.
	 */
	private boolean requestExecuted;
	/**
	 * Cursor for the non-Facebook modes: the id of the last place shown, or -1 to fetch from the
	 * start.
	 */
	private long lastLocalId = -1;
	/**
	 * Set once a fetch returns an empty list; it stops further page fetches and the trailing null
	 * placeholder until the next full load resets it.
	 */
	private boolean allItemsRetrieved = false;
	private EditText searchText;
	/**
	 * Latest trimmed search text, read by the delayed timer task when it fires.
	 */
	private String oldText = "";
	private Timer timer;
	private boolean isLoading = false;
	/**
	 * Set by loadList right before it clears the search box, so the timer task scheduled by that
	 * clearing skips its search download once and resets the flag.
	 */
	private boolean reload = false;
	/**
	 * Shared with DownloadLocalsTask and run(): null means no filter, and an empty search becomes
	 * null.
	 */
	private String localFilter;
	private View noPlace;
	/**
	 * Facebook page number; reset to 1 by each full download and raised before every next-page
	 * fetch.
	 */
	private int page = 1;
	/**
	 * Last location from gpsOperations; only an unfiltered Facebook download refreshes it, so
	 * filtered searches reuse it.
	 */
	private Location location;
	private GPSTracker gps;
	private ProgressBar pBar;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there; run() posts to it
	 * at its end whether or not it got a page.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			requestExecuted = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locals_layout);
		lastBtnPressed = LEFT_MENU.PLACES;
		setDrawerLayout();
		setTitle(R.string.all_locals);

		gps = ((iPlaceApplication) getApplication()).getGps();
		pageType = FB_PLACES;
		if (no_fb) {
			pageType = PHOTOGALLERY_PLACES;
		}
		timer = new Timer();
		searchText = (EditText) findViewById(R.id.searchText);
		searchText.addTextChangedListener(new SearchTextWatcher());
		searchText.clearFocus();

		pBar = (ProgressBar) findViewById(R.id.pB6);
		pBar.getIndeterminateDrawable().setColorFilter(Color.RED,
				PorterDuff.Mode.MULTIPLY);
		noPlace = findViewById(R.id.noPlace);
		list = (ListView) findViewById(R.id.list2);
		locals = new ArrayList<Local>();
		adapter = new GenericLocalAdapter(this, R.layout.locals_item, locals);
		list.setAdapter(adapter);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int currentFirstVisibleItem;
			private int currentVisibleItemCount;
			private int totalViewItem;

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				currentFirstVisibleItem = firstVisibleItem;
				currentVisibleItemCount = visibleItemCount;
				totalViewItem = totalItemCount;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// True when the last adapter row is on screen, e.g. first 7 + visible 5 == total
				// 12; the check runs on scroll state changes, not on every scroll.
				if (currentFirstVisibleItem + currentVisibleItemCount == totalViewItem
						&& !requestExecuted
						&& !allItemsRetrieved) {
					requestExecuted = true;
					Thread thread = new Thread(LocalsActivity.this);
					thread.start();
				}
			}
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.goToLocalDetail(position);
			}
		});
		
		

		addPullToRefreshWithLayout(findViewById(R.id.ptr_layout));
		
		localFilter = null;
	}

	@Override
	public void onDestroy() {
		// Ends the search timer's thread, which would otherwise outlive the screen.
		clearTimerTask();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen reloads the current mode from its start and clears the search.
		loadList(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU.FOLLOW, Menu.NONE, getString(R.string.follow)).setIcon(
				R.drawable.btn_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button flips lock; the filter dialog opens only while lock is false and no
		// search or download is loading.
		if (item.getItemId() == android.R.id.home) {
			lock = !lock;
		}
		if (!lock && !isLoading && item.getItemId() == MENU.FOLLOW) {
			showAlertDialog();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void refreshTask() {
		super.refreshTask();
		// Pull-to-refresh reloads with isRefreshing true, which keeps the list visible instead of
		// swapping in the progress bar.
		loadList(true);
	}

	/**
	 * A cancelled Timer can't schedule again, so it is dropped here and afterTextChanged builds a
	 * new one.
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
	 * Appends one fetched page on the UI thread. A null or empty page marks the end. The old tail
	 * placeholder is removed before appending, and a new null is added only if more may follow, so
	 * at most one null sits at the end. For example, 20 places with more to come give 21 rows, the
	 * last one null.
	 */
	private void updateGrid(List<Local> localsTmp) {
		if (localsTmp == null) {
			localsTmp = new ArrayList<Local>();
		}
		if (localsTmp.isEmpty()) {
			allItemsRetrieved = true;
		}
		if (!locals.isEmpty() && locals.get(locals.size() - 1) == null) {
			locals.remove(locals.size() - 1);
		}
		locals.addAll(localsTmp);

		// Only the non-Facebook modes page by id; Facebook uses the page counter instead.
		if (pageType != FB_PLACES) {
			if (locals.size() > 0) {
				Long idLuogo = locals.get(locals.size() - 1).getIdLuogo();
				if (idLuogo == null) {
					lastLocalId = -1;
				} else {
					lastLocalId = idLuogo;
				}
			} else {
				lastLocalId = -1;
			}
		}
		if (!allItemsRetrieved) {
			locals.add(null);
		}
		// Empty only when the end was reached with nothing loaded, since otherwise the placeholder
		// is present.
		if (locals.isEmpty()) {
			noPlace.setVisibility(View.VISIBLE);
		} else {
			noPlace.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
		// After layout, the placeholder row itself may be on screen, e.g. a short first page whose
		// rows all fit. No scroll will then come to trigger the next fetch, so it is started here.
		// The placeholder is removed first, and updateGrid adds it back with the next page.
		list.post(new Runnable() {

			@Override
			public void run() {
				int lastVisiblePosition = list.getLastVisiblePosition();

				// Position 0 is excluded, so a list holding only the placeholder doesn't fetch
				// here.
				if (locals != null && lastVisiblePosition > 0
						&& lastVisiblePosition < locals.size()
						&& locals.get(lastVisiblePosition) == null
						&& !requestExecuted) {
					locals.remove(lastVisiblePosition);
					adapter.notifyDataSetChanged();
					requestExecuted = true;
					Thread thread = new Thread(LocalsActivity.this);
					thread.start();
				}

			}
		});
	}

	/**
	 * Fetches the next page on a worker thread, started by the scroll listener or the layout check
	 * in updateGrid, using page for Facebook and lastLocalId otherwise.
	 */
	public void run() {
		// The number of the download whose list this page continues. A refresh, search or list
		// switch started meanwhile takes a new one, and the page is then dropped.
		final int number = queue;
		// Raised before the fetch: after a full download at page 1, the first scroll asks for page
		// 2.
		page++;
		List<Local> localsTmp = null;
		switch (pageType) {
		case FB_PLACES:
			localsTmp = ConnectionUtil.getFacebookPlaceList(
					iPlaceApplication.getMyUser(), location, localFilter, page);
			break;
		case PHOTOGALLERY_PLACES:
			if (localFilter != null) {
				localsTmp = ConnectionUtil.getLocalsFiltered(
						iPlaceApplication.getMyUser(), localFilter,
						lastLocalId);
			} else {
				localsTmp = ConnectionUtil.getLocals(
						iPlaceApplication.getMyUser(), lastLocalId);
			}
			break;
		case FOLLOW_PLACE:
			if (localFilter != null) {
				localsTmp = ConnectionUtil.getFollowPlaceFilter(
						iPlaceApplication.getMyUser(), localFilter, lastLocalId);
			} else {
				localsTmp = ConnectionUtil.getFollowPlace(
						iPlaceApplication.getMyUser(), lastLocalId);
			}
			break;
		default:
			break;
		}
		// A null result appends nothing and leaves allItemsRetrieved as is, so a later scroll
		// retries.
		if (localsTmp != null && isMyTurn(number)) {
			if (localsTmp.isEmpty()) {
				allItemsRetrieved = true;
			}
			// The list is copied before posting, and isMyTurn is checked again on the UI thread,
			// as a new download may begin while the post waits.
			final List<Local> localsCopy = new ArrayList<Local>(localsTmp);
			runOnUiThread(new Runnable() {
				public void run() {
					if (isMyTurn(number)) {
						updateGrid(localsCopy);
					}
				}
			});
		}
		handler.sendEmptyMessage(0);
	}

	private class SearchTextWatcher implements TextWatcher {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		/**
		 * Each edit cancels the pending timer and schedules a fresh one. Only text left unchanged
		 * for MILLISECONDS_TO_START_SEARCH starts a DownloadLocalsTask, built on the timer thread
		 * with oldText as its filter.
		 */
		public void afterTextChanged(Editable s) {
			isLoading = true;
			final String text = searchText.getText().toString().trim();
			clearTimerTask();
			oldText = text;
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (!reload) {
						new DownloadLocalsTask(oldText).executeAsyncTask();
					} else {
						reload = false;
					}
				}
			}, Constants.MILLISECONDS_TO_START_SEARCH);
		}
	}

	/**
	 * Filter dialog for the list mode; its rows follow the order of FB_PLACES, PHOTOGALLERY_PLACES
	 * and FOLLOW_PLACE.
	 */
	public void showAlertDialog() {
		Item[] items = {
				new Item(getString(R.string.all_locals),
						R.drawable.ic_menu_mylocation),
				new Item(getString(R.string.photogallery_places),
						R.drawable.ic_menu_gallery),
				new Item(getString(R.string.followed_places),
						R.drawable.ic_menu_local_followed) };

		ListAdapter alertAdapter = new ArrayAdapter<Item>(this,
				android.R.layout.select_dialog_item, android.R.id.text1, items) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon,
						0, 0, 0);

				// 5 dp in pixels, rounded: at density 1.5, 7.5 + 0.5 gives 8.
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp5);
				return view;
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.filter))
		.setAdapter(alertAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				// Without Facebook, only the gallery mode can be chosen; the other two show a
				// message instead.
				if (no_fb && (item == FB_PLACES || item == FOLLOW_PLACE)) {					
					showCheckNoFbMessage();
				} else {
					pageType = item;
					loadList(false);
				}
			}
		}).show();
	}

	/**
	 * Reloads the current mode from its start: clears the search box, titles the screen for
	 * pageType and runs a DownloadLocalsTask with no filter.
	 */
	private void loadList(boolean isRefreshing) {
		reload = true;
		searchText.setText("");
		
		switch (pageType) {
		case FB_PLACES:
			setTitle(R.string.all_locals);
			break;
		case PHOTOGALLERY_PLACES:
			setTitle(R.string.photogallery_places);
			break;
		case FOLLOW_PLACE:
			setTitle(R.string.followed_places);
			break;
		}
		new DownloadLocalsTask(isRefreshing).executeAsyncTask();
	}

	/**
	 * Confirms unfollowing the place at the "index" in args, then runs RemoveFollowTask for it;
	 * only DIALOG_FOLLOW is handled.
	 */
	@SuppressWarnings("deprecation")
	private void showAlertDialog(int id, final Bundle args) {
		switch (id) {
		case DIALOG_FOLLOW:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog
					.setTitle(getString(R.string.warning))
					.setMessage(getString(R.string.remove_follow))
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int position = args.getInt("index");
											new RemoveFollowTask(position)
													.executeAsyncTask();
										}
									});
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).show();
			break;
		}
	}

	/**
	 * Follow toggle for the row at position. In the followed mode it goes through the confirmation
	 * dialog; otherwise GenericLocalUtil handles it and is told whether the list shows Facebook
	 * places.
	 */
	public void setFollow(int position) {
		if (no_fb) {
			showCheckNoFbMessage();
		} else {
			if (pageType == FOLLOW_PLACE) {
				Bundle args = new Bundle();
				args.putInt("index", position);
				showAlertDialog(DIALOG_FOLLOW, args);
			} else {
				GenericLocalUtil.setFollow(this, position, locals, adapter,
						(pageType == FB_PLACES));
			}
		}
	}

	/**
	 * Row of the filter dialog; ArrayAdapter shows toString(), and getView puts the icon to its
	 * left. The Integer icon is unboxed, so a null would throw.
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

	/**
	 * Full load that resets paging and replaces the list.
	 */
	private class DownloadLocalsTask extends
			MyAsyncTask<Object, Void, Void> {

		private List<Local> localsTmp;
		private int number;
		private boolean isRefreshing;

		public DownloadLocalsTask(boolean isRefreshing) {
			this((String) null);
			this.isRefreshing = isRefreshing;
		}

		/**
		 * Sets the activity-wide localFilter when the task is built, not when it runs; null or
		 * empty text means no filter. The boolean constructor passes null, so refreshes and mode
		 * switches drop any search filter.
		 */
		public DownloadLocalsTask(String local) {
			localFilter = local;
			if (localFilter == null || localFilter.equals("")) {
				localFilter = null;
			}
		}

		@Override
		protected void onPreExecute() {
			// The number is taken on the UI thread, and the list is hidden behind the progress bar
			// only for loads that are not refreshes.
			if (isRunning) {
				runOnUiThread(new Runnable() {
					public void run() {
						number = takeANumber();
						isLoading = true;
						if (!isRefreshing) {
							list.setVisibility(View.GONE);
							pBar.setVisibility(View.VISIBLE);							
						}
						noPlace.setVisibility(View.GONE);
						
					}
				});
			}
		}

		@Override
		protected Void doInBackground(Object... params) {
			
			// Paging restarts: cursor -1, page 1, and more items assumed until an empty page
			// arrives.
			lastLocalId = -1;
			page = 1;
			allItemsRetrieved = false;
			switch (pageType) {
			case FB_PLACES:
				// A filtered Facebook search reuses the stored location.
				if (localFilter == null) {
					location = gpsOperations(gps, true);	
				}				
				localsTmp = ConnectionUtil.getFacebookPlaceList(
						iPlaceApplication.getMyUser(), location, localFilter, page);
				break;
			case PHOTOGALLERY_PLACES:				
				if (localFilter != null) {
					localsTmp = ConnectionUtil.getLocalsFiltered(
							iPlaceApplication.getMyUser(), localFilter, lastLocalId);
				} else {
					localsTmp = ConnectionUtil.getLocals(
							iPlaceApplication.getMyUser(), lastLocalId);
				}
				break;
			case FOLLOW_PLACE:				
				if (localFilter != null) {
					localsTmp = ConnectionUtil.getFollowPlaceFilter(
							iPlaceApplication.getMyUser(), localFilter, lastLocalId);
				} else {
					localsTmp = ConnectionUtil.getFollowPlace(
							iPlaceApplication.getMyUser(), lastLocalId);
				}
				break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning) {
				// A load overtaken by a newer one is dropped here.
				if (isMyTurn(number)) {
					runOnUiThread(new Runnable() {
						public void run() {
							// Clearing first makes updateGrid treat the result as the first page;
							// setSelectionAfterHeaderView then scrolls to the top.
							locals.clear();
							updateGrid(localsTmp);
							list.setSelectionAfterHeaderView();
							pBar.setVisibility(View.GONE);
							list.setVisibility(View.VISIBLE);
							isLoading = false;							
							notifyPullToRefresh();
						}
					});
				}
			}
		}
	}

	/**
	 * Unfollows the place at position in the background and, on success, reloads the followed list
	 * from its start. The place is read from locals in doInBackground, so position refers to the
	 * list as it is at that time.
	 */
	private class RemoveFollowTask extends
			MyAsyncTask<Void, Void, Boolean> {

		private List<Local> localsTmp;
		private int position;

		public RemoveFollowTask(int position) {
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			if (isRunning) {
				runOnUiThread(new Runnable() {
					public void run() {
						list.setVisibility(View.GONE);
						pBar.setVisibility(View.VISIBLE);						
					}
				});
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = ConnectionUtil.setFollowPlace(
					iPlaceApplication.getMyUser(), locals.get(position), false);
			if (result) {
				// After a successful unfollow, the followed list is reloaded from its start, and its
				// later pages may be fetched again.
				lastLocalId = -1;
				allItemsRetrieved = false;
				localsTmp = ConnectionUtil.getFollowPlace(
						iPlaceApplication.getMyUser(), lastLocalId);				
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (isRunning) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// On failure the current list stays, and only the progress bar is swapped
						// back.
						if (result) {
							locals.clear();
							updateGrid(localsTmp);
							list.setSelectionAfterHeaderView();
						}
						list.setVisibility(View.VISIBLE);
						pBar.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	/**
	 * Asks the tracker to localize and returns its last location; when no location can be had and
	 * firstTime is true, the settings prompt is shown. Here it is called only from
	 * DownloadLocalsTask, with firstTime true.
	 */
	private Location gpsOperations(GPSTracker gps, boolean firstTime) {
		gps.localize(this);
		Location lastKnownLocation = gps.getLocation();
		if (!gps.canGetLocation() && firstTime) {
			gps.showSettingsAlert(this);
		}

		return lastKnownLocation;
	}

	/**
	 * True only in the followed-places mode.
	 */
	public boolean isFollowPage() {
		return (pageType == FOLLOW_PLACE);
	}
}
