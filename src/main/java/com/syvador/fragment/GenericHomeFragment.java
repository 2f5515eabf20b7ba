/*
 * Base fragment that loads a home photo gallery through background tasks and hands each result to
 * the subclass's updateGrid. downloadGallery runs CacheGalleryTask, which fetches with the cache
 * flag set; if firstTime is set, it then chains one RefreshTask for a fresh fetch. A
 * pull-to-refresh gesture goes to the activity's refreshTask. RefreshTask shows the spinner only
 * when forced, and always starts UpdatePullToRefreshTask, which clears the spinner after seven
 * seconds. The subclass must set photoList, list, pBar and noNews before any task's UI callback
 * runs, and shares requestExecuted and allItemsRetrieved with it for paging.
 */
package com.syvador.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvador.DetailPhotoActivity;
import com.syvador.HomeFragmentActivity;
import com.syvador.R;
import com.syvador.bean.Night;
import com.syvador.bean.Photo;
import com.syvador.bean.PhotoList;
import com.syvador.iPlaceApplication;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericHomeFragment extends SherlockFragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Log tag used when the seven-second sleep in UpdatePullToRefreshTask is interrupted.
	 */
	private static final String TAG = GenericHomeFragment.class.getName();

	/**
	 * Gallery index passed to every getGalleryHome call; the subclass sets it.
	 */
	protected int index;

	/**
	 * Null until onActivityCreated; refresh and downloadGallery read it again so each task gets
	 * the current host.
	 */
	protected HomeFragmentActivity activity;

	protected View noNews;

	protected AbsListView list;

	protected ProgressBar pBar;

	protected SwipeRefreshLayout mSwipeLayout;
	
	protected List<Photo> photoList;
	
	/**
	 * True while a page request is in flight, so the subclass starts at most one paging fetch at a
	 * time.
	 */
	protected boolean requestExecuted;

	/**
	 * Set once the last page has arrived; each full reload resets it so paging can resume.
	 */
	protected boolean allItemsRetrieved = false;
	
	/**
	 * When true, the next finished cache load starts one RefreshTask and clears this flag.
	 */
	private boolean firstTime;
	
	/**
	 * Static, so the setting is shared by every instance; the subclass reads it to decide whether
	 * image loading pauses while scrolling.
	 */
	protected static boolean pauseOnScroll = true;
	
	protected static boolean pauseOnFling = true;

	/**
	 * The view must be a SwipeRefreshLayout, or the cast throws; registering this fragment makes a
	 * pull gesture call onRefresh.
	 */
	public void addPullToRefreshWithLayout(View view) {
		this.mSwipeLayout = ((SwipeRefreshLayout) view);
		this.mSwipeLayout.setOnRefreshListener(this);
		this.mSwipeLayout.setColorSchemeColors(getResources().getColor(
				R.color.red_bar));
	}

	/**
	 * The null check lets tasks call this before pull-to-refresh has been attached.
	 */
	public void setRefresh(boolean refresh) {
		if (this.mSwipeLayout != null) {
			this.mSwipeLayout.setRefreshing(refresh);
		}
	}

	public void notifyPullToRefresh() {
		setRefresh(false);
	}

	/**
	 * The reload is left to the activity; before onActivityCreated a pull does nothing.
	 */
	@Override
	public void onRefresh() {
		if (activity != null) {
			activity.refreshTask();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (HomeFragmentActivity) getSherlockActivity();
	}
	
	/**
	 * Builds a Night from the tapped photo and starts DetailPhotoActivity with request code 1.
	 * From the grid it passes every real photo plus the adjusted start index; otherwise it passes
	 * only the tapped photo.
	 */
	public void goToDetailPhoto(int position) {
		if (photoList != null) {
			Photo selectedItem = photoList.get(position);
			Night night = new Night();
			night.setId(selectedItem.getIdSerata());
			night.setLocale(selectedItem.getLocale());
			night.setData(selectedItem.getDataPhotogallery());

			Intent intent = new Intent(activity,DetailPhotoActivity.class);
			intent.putExtra("night", night);

			// PhotoList
			List<Photo> lp = new ArrayList<Photo>();
			if (this instanceof GridHomeFragment) {
				intent.putExtra("from_grid_home", true);
				lp.addAll(photoList);
				int num = 0;
				// drop the leading placeholder items and shift the index accordingly
				for (int i = 0; (lp.size()>0)&&(lp.get(i) != null)&&(lp.get(i).getIdFoto().equals("-4")); i++) {
					// Removal shifts the next item into slot i, so i-- keeps testing index 0.
					// Example: with three placeholder columns, tapped position 5 becomes index 2.
					lp.remove(i);
					i--;
					num++;
				}
				// A trailing null is the loading item the grid appends while more pages remain; it
				// is not passed on.
				if (lp.get(lp.size() - 1) == null) {
					lp.remove(lp.size() - 1);
				}
				intent.putExtra("index", position - num);
			} else {
				intent.putExtra("from_notify", true);
				lp.add(selectedItem);
			}

			PhotoList photoList = new PhotoList(lp);
			intent.putExtra("photo", photoList);
			activity.startActivityForResult(intent,1);
		}
	}
	
	/**
	 * Does nothing once the activity is gone or not running; forceReload shows the spinner and is
	 * also passed to the server call.
	 */
	public void refresh(boolean forceReload) {
		activity = (HomeFragmentActivity) getSherlockActivity();

		if (activity != null && activity.isRunning) { 
			new RefreshTask(activity, index, forceReload).execute();
		}
		
	}
	
	/**
	 * Asynchronous Download of gallery to store in cache.
	 */
	public void downloadGallery() {
		// Same guard as refresh; starts the cache-flagged fetch.
		activity = (HomeFragmentActivity) getSherlockActivity();

		if (activity != null && activity.isRunning) { 
			new CacheGalleryTask(activity, index).execute();
		}
		
	}
	
	/**
	 * Merges fetched photos into photoList; a null argument means the fetch failed, and both tasks
	 * can pass it.
	 */
	protected abstract void updateGrid(List<Photo> photoTmp);
	
	public void setFirstTime(boolean firstTime) {
		this.firstTime = firstTime;
	}

	/**
	 * Asynchronous task which downloads photogallery and saves it into cache.
	 *
	 */
	protected class CacheGalleryTask extends MyAsyncTask<Object,Void,Void> {
		
		private List<Photo> photoTmp;
		
		private HomeFragmentActivity activity;
		
		private int index;

		public CacheGalleryTask(HomeFragmentActivity activity, int index) {
			this.activity = activity;
			this.index = index;
		}
		
		@Override
		protected void onPreExecute() {
			// All view changes are posted to the UI thread and skipped entirely once the activity
			// stops running.
			if (activity.isRunning) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						notifyPullToRefresh();
						activity.noConnectionLayout.setVisibility(View.GONE);
						// The progress bar stays visible until onPostExecute finds photos in the
						// list.
						pBar.setVisibility(View.VISIBLE);
						noNews.setVisibility(View.GONE);
					}
				});
			}
		}
		
		@Override
		protected Void doInBackground(Object... params) {
			// A start id of -1 requests the first page, the same value the grid's paging thread
			// uses for an empty list; the cache flag here is true, unlike in RefreshTask.
			photoTmp = ConnectionUtil.getGalleryHome(iPlaceApplication.getMyUser(),-1, index,true,false);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			if (activity.isRunning) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// A result clears the list first so that updateGrid sees it empty, rebuilds
						// the placeholder row and replaces the old contents; null keeps the list.
						if (photoTmp != null) photoList.clear();
						allItemsRetrieved = false;
						updateGrid(photoTmp);
						// List views scroll back to the top after their contents are replaced.
						if (list instanceof ListView) {
							((ListView)list).setSelectionAfterHeaderView();
						}
						// If the list is still empty, the spinner stays so the chained refresh can
						// hide it.
						if (!photoList.isEmpty()) {
							pBar.setVisibility(View.GONE);
						}

						// A null result hides noNews, an empty result shows it, and any other
						// result leaves it unchanged.
						if (photoTmp==null) {
							noNews.setVisibility(View.GONE);
						} else if (photoTmp.isEmpty()) {
							noNews.setVisibility(View.VISIBLE);
						}
						if (firstTime) {
							firstTime = false;
							// The chained refresh is not forced, so no spinner is shown, but it
							// still starts the seven-second timer.
							new RefreshTask(activity, index, false).execute();
						}
					}
				});
			}

		}
	}

	/**
	 * Asynchronous Refresh Task
	 */
	public class RefreshTask extends MyAsyncTask<Void,Void,Void> {

		private List<Photo> photoTmp;

		private HomeFragmentActivity activity;
		
		private int index;

		private boolean forceReload;
		
		
		/**
		 * forceReload is true only when the task comes from refresh(true).
		 */
		public RefreshTask(HomeFragmentActivity activity, int index, boolean forceReload) {
			this.activity = activity;
			this.index = index;
			this.forceReload = forceReload;
		}
		
		@Override
		protected void onPreExecute() {
			
			if (activity.isRunning) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						if (forceReload) {
							setRefresh(true);
						}
						activity.noConnectionLayout.setVisibility(View.GONE);
						
						
						// A timer that clears the pull-to-refresh spinner even if the fetch below
						// has not finished.
						new UpdatePullToRefreshTask(activity).executeAsyncTask();
						
					}

				});
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			photoTmp = ConnectionUtil.getGalleryHome(iPlaceApplication.getMyUser(),-1, index,false,forceReload);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			if (activity.isRunning) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						pBar.setVisibility(View.GONE);
						allItemsRetrieved = false;
						
						if (photoTmp != null) {
							
							// A first photo with id "-1" only clears the spinner, leaving
							// photoList, the grid and noNews unchanged; pBar is already hidden and
							// allItemsRetrieved already reset.
							if (!photoTmp.isEmpty()&&photoTmp.get(0).getIdFoto().equalsIgnoreCase("-1")) {
								notifyPullToRefresh();
								return;
							}
							
							// empty list
							photoList.clear();
							
						}
						// no connection
						else {
							
							// A null result shows the no-connection layout, keeps photoList and
							// still calls updateGrid with null.
							activity.noConnectionLayout.setVisibility(View.VISIBLE);
		
						}
		
						updateGrid(photoTmp);
						
						// noNews appears only for an empty list while the no-connection layout is
						// hidden, so the two messages never show together.
						if (photoList.isEmpty()) {
							if (activity.noConnectionLayout.getVisibility()==View.GONE) {
								noNews.setVisibility(View.VISIBLE);
							} else {
								noNews.setVisibility(View.GONE);
							}
						} else {
							noNews.setVisibility(View.GONE);
						}
						notifyPullToRefresh();
					}
				});
			}
			
		}

	}
	
	/**
	 * Seven-second timer whose only effect is clearing the pull-to-refresh spinner if the activity
	 * is still running.
	 */
	public class UpdatePullToRefreshTask extends MyAsyncTask<Void,Void,Void> {

		private HomeFragmentActivity activity;


		public UpdatePullToRefreshTask(HomeFragmentActivity activity) {
			this.activity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			
			if (!activity.isRunning) {
				return;
			}
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {

			try {
				// Blocks the background thread, not the UI, for 7000 ms.
				Thread.sleep(7000);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage(), e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			if (activity.isRunning) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						notifyPullToRefresh();						
					}
				});
			}
			
		}

	}
	
}
