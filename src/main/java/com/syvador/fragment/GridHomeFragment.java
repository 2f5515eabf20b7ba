/*
 * Shows the home gallery in as many 160dp columns as fit the screen. It puts one row of "-4"
 * placeholder items before the photos and a null loading item after them while more pages remain.
 * Reaching the bottom, or seeing the loading item right after an update, runs this fragment as a
 * Runnable on a new thread. run fetches the page after the last photo id, posts it to updateGrid
 * on the UI thread, and then clears requestExecuted through handler. Taps on real photos are
 * forwarded to the activity.
 */
package com.syvador.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.syvador.R;
import com.syvador.adapter.PhotoAdapter;
import com.syvador.bean.Photo;
import com.syvador.iPlaceApplication;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.Constants;
import com.syvador.util.ShareUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GridHomeFragment extends GenericHomeFragment implements AdapterView.OnItemClickListener, Runnable {

	/**
	 * Wraps photoList itself, so changing the list and calling notifyDataSetChanged updates the
	 * grid.
	 */
	private PhotoAdapter adapter;

	private View ptrLayout;

	/**
	 * Computed once in onActivityCreated; it is also the number of placeholder items.
	 */
	private int columns;

	/**
	 * Handles messages on the looper of the thread that builds the fragment; run sends one after
	 * each fetch, so requestExecuted is cleared there whatever the outcome.
	 */
	private Handler handler = new Handler() {
		/**
		 * Marks the pending page request as finished so the next one can be fired.
		 */
		@Override
		public void handleMessage(Message msg) {
			requestExecuted = false;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// inflate the home_grid_layout.xml file
		View rootView = inflater.inflate(R.layout.home_grid_layout, container, false);

		// Grid layout
		this.noNews = rootView.findViewById(R.id.noNews);
		this.pBar = (ProgressBar)rootView.findViewById(R.id.pB1);
		// MULTIPLY tints the spinner's indeterminate drawable red.
		this.pBar.getIndeterminateDrawable().setColorFilter(Color.RED,PorterDuff.Mode.MULTIPLY);
		this.list = (GridView)rootView.findViewById(R.id.grid1);		
		this.list.setOnItemClickListener(this);
		// onScroll records the latest visible window so onScrollStateChanged can tell when the
		// bottom is reached.
		this.list.setOnScrollListener(new AbsListView.OnScrollListener() {

			private int currentFirstVisibleItem;
			private int currentVisibleItemCount;
			private int totalViewItem;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				this.currentFirstVisibleItem = firstVisibleItem;
				this.currentVisibleItemCount = visibleItemCount;
				this.totalViewItem = totalItemCount;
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
				default:
					break;
				}

				// reached the bottom: load the next page in the background
				if (((currentFirstVisibleItem + currentVisibleItemCount) == totalViewItem) && (!requestExecuted) && (!allItemsRetrieved)) {
					// The flag is set before the thread starts, so later scroll events cannot
					// start a second fetch. Example: first 10 plus 6 visible equals 16 total,
					// which triggers a fetch.
					requestExecuted = true;
					Thread thread = new Thread(GridHomeFragment.this);
					thread.start();
				}
			}
		});
		
		/*
		 * Initialize the layout for PullToRefresh
		 */
		ptrLayout = rootView.findViewById(R.id.ptr_layout);
		
		
		return rootView;
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle args = getArguments();
		// getInt returns 0 if the "index" argument is absent.
		this.index = args.getInt("index");
		this.photoList  = new ArrayList<Photo>();
		this.adapter = new PhotoAdapter(activity, R.layout.home_grid_item, this.photoList, true);
		
		((GridView) list).setAdapter(this.adapter);	
		
		// Define number of columns
		float scalefactor = getResources().getDisplayMetrics().density;
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: 1080 px at density 3.0 gives 1080/(3*160)=2.25, which truncates to 2 columns.
		final int width = metrics.widthPixels;
		
		// Item width is 160dp. If the screen is N dp, we'd like to have k columns
		// so that the k*160 is less than N, but, (k+1)*160 is greater than N.
		columns = (int) (width/(scalefactor*160));
		
		((GridView)list).setNumColumns(columns);

		// Pull to refresh
		addPullToRefreshWithLayout(ptrLayout);
		
		/*
		 * With low resolution, cover the ActionBar Home Button!
		 */
		if (width<=480) {
			activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
		}
		
		ShareUtil.isCalled = false;
		// Starts the cached load; its photos come back through updateGrid.
		downloadGallery();
	}

	@Override
	protected void updateGrid(List<Photo> photoTmp) {

		if (photoTmp != null) {

			// A page shorter than PHOTO_FOR_PAGE is the last one, so no loading item is appended
			// and scrolling stops fetching.
			if (photoTmp.size() < Constants.PHOTO_FOR_PAGE) {
				this.allItemsRetrieved = true;
			}

			if (!this.photoList.isEmpty()) {
				// Drops the old loading item so the new photos follow the real ones and the marker
				// stays last. On an empty list the else branch adds the placeholder row, with one
				// Photo instance repeated for each column.
				if (this.photoList.get(this.photoList.size() - 1) == null) {
					this.photoList.remove(this.photoList.size() - 1);
				}
			} else {
				// first row of placeholder items
				Photo phTmp = new Photo();
				phTmp.setIdFoto("-4");
				for (int i=0; i<columns; i++) {
					this.photoList.add(phTmp);					
				}
			}

			this.photoList.addAll(photoTmp);

			// null marks the loading item at the end of the grid
			if (!this.allItemsRetrieved) {
				this.photoList.add(null);
			}

			this.adapter.notifyDataSetChanged();

			// Runs after layout: if the loading item is already visible because the page did not
			// fill the screen, it is removed and the next page fetched at once, since no scroll
			// event would trigger it.
			this.list.post(new Runnable() {
				@Override
				public void run() {

					int lastVisiblePosition = list.getLastVisiblePosition();

					if (photoList != null && lastVisiblePosition > 0
							&& lastVisiblePosition < photoList.size()
							&& photoList.get(lastVisiblePosition) == null
							&& !requestExecuted) {
						photoList.remove(lastVisiblePosition);
						adapter.notifyDataSetChanged();
						requestExecuted = true;
						Thread thread = new Thread(GridHomeFragment.this);
						thread.start();
					}

				}
			});

		}

	}

	@Override
	public void run() {

		// Runs on a worker thread. Example: [-4,-4,p100,p99,null] has size 5, so index 3 gives 99.
		// When started from the post-update check, the null has already been removed and the last
		// element is used. An empty list keeps -1.
		long lastIdPhoto = -1;
		if ((this.photoList != null) && (this.photoList.size() > 0)) {
			if (this.photoList.contains(null)) {
				lastIdPhoto = Long.parseLong(this.photoList.get(this.photoList.size() - 2).getIdFoto());
			} else {
				lastIdPhoto = Long.parseLong(this.photoList.get(this.photoList.size() - 1).getIdFoto());
			}
		}

		List<Photo> photoTmp = ConnectionUtil.getGalleryHome(iPlaceApplication.getMyUser(),lastIdPhoto, index,false,false);

		if (photoTmp != null) {

			// An empty page ends paging even when the last page was full.
			if (photoTmp.isEmpty()) {
				this.allItemsRetrieved = true;
			}

			// A copy is handed to the UI thread instead of the fetched list.
			final List<Photo> photoTmp2 = new ArrayList<Photo>();
			photoTmp2.addAll(photoTmp);

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateGrid(photoTmp2);
				}
			});
		}

		// Sent even when the fetch returned null, so a failed request does not block later ones.
		this.handler.sendEmptyMessage(0);
	} 
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Placeholder items ("-4") and the loading item (null) do not open the detail view.
		if (photoList.get(position) != null && !photoList.get(position).getIdFoto().equals("-4")) {
			activity.goToDetailPhoto(position);
		}
	}
}
