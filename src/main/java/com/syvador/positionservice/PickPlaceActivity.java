/*
 * Shows a pickable list of places from the server and returns the tapped one to the caller. Each
 * resume, search or pull-to-refresh runs DownloadLocalsTask for page 1, while reaching the list's
 * end starts run() on a new thread for the next page. Both paths feed updateGrid, which keeps a
 * null row at the end while more pages may exist. The fields page, location, localFilter,
 * requestExecuted and allItemsRetrieved are shared between the UI thread and these background
 * threads. The handler clears requestExecuted after each page load so the next scroll can load
 * again.
 */
package com.syvador.positionservice;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.syvador.BaseActivity;
import com.syvador.R;
import com.syvador.adapter.PickPlaceAdapter;
import com.syvador.bean.Local;
import com.syvador.iPlaceApplication;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.Constants;
import com.syvador.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PickPlaceActivity extends BaseActivity implements Runnable {
	/**
	 * Set once a page comes back empty; blocks further scroll loads until a new page-1 download
	 * resets it.
	 */
	private boolean allItemsRetrieved = false;
	private PickPlaceAdapter adapter;
	private View noPlace;
	private GPSTracker gps;
	private ListView list;
	private List<Local> locals;
	private Timer timer;
	private EditText searchText;
	private String oldText = "";
	private ProgressBar pBar;
	/**
	 * Null means search by location; otherwise the trimmed search text, which run() also reuses
	 * for later pages.
	 */
	private String localFilter;
	/**
	 * Guards against starting a second page load while one is in flight.
	 */
	private boolean requestExecuted;
	private boolean isLoading = false;
	/**
	 * Last page requested; page 1 is always loaded by DownloadLocalsTask.
	 */
	private int page = 1;
	private Location location;
	
	/**
	 * Created on the UI thread, so requestExecuted is cleared there after each background page
	 * load.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			requestExecuted = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_place_layout);
		setDrawerLayout();
		setTitle(R.string.all_locals);
		gps = ((iPlaceApplication) getApplication()).getGps();
		timer = new Timer();
		searchText = (EditText) findViewById(R.id.searchText);
		searchText.addTextChangedListener(new SearchTextWatcher());
		searchText.clearFocus();
		pBar = (ProgressBar) findViewById(R.id.pB6);
		pBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		noPlace = findViewById(R.id.noPlace);
		list = (ListView) findViewById(R.id.list2);
		locals = new ArrayList<Local>();
		adapter = new PickPlaceAdapter(this, R.layout.pick_place_item, locals);
		list.setAdapter(adapter);
		// Infinite scroll
		list.setOnScrollListener(new AbsListView.OnScrollListener(){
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
				// Loads only when the last row is shown, e.g. first 10 plus 5 visible equals 15
				// total.
				if (currentFirstVisibleItem + currentVisibleItemCount == totalViewItem &&
						!requestExecuted && !allItemsRetrieved) {
					requestExecuted = true;
					Thread thread = new Thread(PickPlaceActivity.this);
					thread.start();
				}
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The loading row (null) is no place to pick.
				if (locals.get(position) == null) return;
				Intent data = new Intent();
				// The caller reads the picked place from the "place" extra.
				data.putExtra("place", locals.get(position));
				setResult(RESULT_OK, data);
				finish();
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			}
		});
		addPullToRefreshWithLayout(findViewById(R.id.ptr_layout));
		localFilter = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Retrieve list from server
		(new DownloadLocalsTask()).executeAsyncTask();
	}

	// Infinite scroll, load new content
	@Override
	public void run() {
		// Runs off the UI thread. The page is advanced before the request, so the first scroll
		// load asks for page 2, and taken back if the request fails. The number in the queue tells
		// whether a newer search or refresh has started meanwhile.
		final int number = queue;
		page++;
		// Retrieve locals from server
		List<Local> localsTmp = ConnectionUtil.getFacebookPlaceList(iPlaceApplication.getMyUser(), location, localFilter, page, false);
		if (localsTmp != null) {
			if (localsTmp.isEmpty()) {
				allItemsRetrieved = true; //There's no more data to load
			}
			final List<Local> localsTmp2 = new ArrayList<Local>(localsTmp);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Rows of an older search or list are dropped.
					if (isMyTurn(number)) updateGrid(localsTmp2);
				}
			});
		} else {
			// A failed request rolls back, e.g. page 3 becomes 2 again, so the next scroll retries
			// page 3.
			page--;
		}
		// Sent on success and failure alike, so scrolling can trigger a new load afterwards.
		handler.sendEmptyMessage(0);
	}
	
	private class DownloadLocalsTask extends MyAsyncTask<Object, Void, Void> {
		private List<Local> localsTmp;
		private int number;

		public DownloadLocalsTask() {
			this(null);
		}

		/**
		 * Writes the activity's localFilter at construction, turning "" into null so an empty
		 * search falls back to the location list.
		 */
		public DownloadLocalsTask(String local) {
			localFilter = local;
			if (localFilter == null || localFilter.equals("")) {
				localFilter = null;
			}
		}

		@Override
		protected void onPreExecute() {
			if (isRunning) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						number = takeANumber();
						isLoading = true;
						list.setVisibility(View.GONE);
						pBar.setVisibility(View.VISIBLE);
						noPlace.setVisibility(View.GONE);
						noConnectionLayout.setVisibility(View.GONE);
					}
				});
			}
		}

		@Override
		protected Void doInBackground(Object... params) {
			// Restarting at page 1 means the following scroll load asks for page 2.
			page = 1;
			allItemsRetrieved = false;
			// With a text filter the previously found location is reused rather than asking the
			// GPS again.
			if(localFilter == null) {
				// Without a location, a settings alert is shown so the user can activate the localization
				location = gpsOperations(gps, true);
			}
			// Retrieve locals from server
			localsTmp = ConnectionUtil.getFacebookPlaceList(iPlaceApplication.getMyUser(), location, localFilter, page, false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Results of a task superseded by a newer search or refresh are discarded.
			if (isRunning && isMyTurn(number)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (localsTmp != null) {
							// Clearing first drops the old rows and the old loading row before
							// page 1 is shown.
							locals.clear();
							updateGrid(localsTmp);
							list.setSelectionAfterHeaderView();
							list.setVisibility(View.VISIBLE);
						} else {
							noConnectionLayout.setVisibility(View.VISIBLE);
						}
						notifyPullToRefresh();
						pBar.setVisibility(View.GONE);
						isLoading = false;
					}
				});
			}
		}
	}
	
	private class SearchTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			isLoading = true;
			final String text = searchText.getText().toString().trim();
			// Each keystroke cancels the pending search, so a download runs only
			// MILLISECONDS_TO_START_SEARCH after typing stops; a cancelled Timer cannot take new
			// tasks, hence the new Timer.
			clearTimerTask();
			oldText = text;
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					(new DownloadLocalsTask(oldText)).executeAsyncTask();
				}
			}, Constants.MILLISECONDS_TO_START_SEARCH);
		}
	};
	
	private void clearTimerTask() {
		isLoading = false;
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	@Override
	public void onDestroy() {
		clearTimerTask();
		super.onDestroy();
	}

	/**
	 * Reloads page 1 keeping the current search filter.
	 */
	@Override
	protected void refreshTask() {
		super.refreshTask();
		(new DownloadLocalsTask(localFilter)).executeAsyncTask();
	};
	
	private void updateGrid(List<Local> localsTmp) {
		// A null list counts as empty and so ends infinite scrolling.
		if (localsTmp == null) {
			localsTmp = new ArrayList<Local>();
		}
		if (localsTmp.isEmpty()) {
			allItemsRetrieved = true; //There's no more data to load
		}
		// Remove the temporary loading item at the end of the list
		if (!locals.isEmpty() && locals.get(locals.size() - 1) == null) {
			locals.remove(locals.size() - 1);
		}
		// Add the list to grid
		locals.addAll(localsTmp);
		if (!allItemsRetrieved) {
			// Infinite scroll, sign to show an elastic item and charge more data
			locals.add(null); 
		}
		// noPlace is hidden again only when a new download starts.
		if (locals.isEmpty()) {
			noPlace.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
		// Runs after layout: if the loading row is already visible because the rows do not fill
		// the screen, no scroll event will come, so the next page is fetched here.
		list.post(new Runnable() {
			@Override
			public void run() {
				int lastVisiblePosition = list.getLastVisiblePosition();
				if (locals != null && lastVisiblePosition > 0 &&
						lastVisiblePosition < locals.size() && 
						locals.get(lastVisiblePosition) == null &&
						!requestExecuted) {
					locals.remove(lastVisiblePosition);
					adapter.notifyDataSetChanged();
					requestExecuted = true;
					Thread thread = new Thread(PickPlaceActivity.this);
					thread.start();
				}
			}
		});
	}
	
	/**
	 * With firstTime set, the settings alert is shown when no location can be obtained; the
	 * location is returned either way.
	 */
	private Location gpsOperations(GPSTracker gps, boolean firstTime) {
		gps.localize(this);
    	Location location = gps.getLocation();
    	if (!gps.canGetLocation() && firstTime) {
    		gps.showSettingsAlert(PickPlaceActivity.this);
    	}
    	return location;
	}
}
