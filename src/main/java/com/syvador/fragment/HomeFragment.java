/*
 * Shows a paged feed of photos in a ListView and loads further pages on a background thread as the
 * user scrolls to the end. Pages are fetched in run(), which asks ConnectionUtil for photos older
 * than the last shown one and hands them to updateGrid on the UI thread. A trailing null in
 * photoList marks that more pages exist, and the requestExecuted flag keeps only one fetch in
 * flight until the handler clears it. Row actions open detail, likes, comments or tag screens,
 * start sharing through ShareUtil, or toggle a like through SetLikeTask.
 */
package com.syvador.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.ProgressBar;

import com.syvador.CommentsActivity;
import com.syvador.FirstActivity;
import com.syvador.FriendsActivity;
import com.syvador.GridPhotoActivity;
import com.syvador.ImageTransparentActivity;
import com.syvador.LikesActivity;
import com.syvador.LocalDetailActivity;
import com.syvador.R;
import com.syvador.adapter.HomeAdapter;
import com.syvador.bean.Local;
import com.syvador.bean.Night;
import com.syvador.bean.Photo;
import com.syvador.iPlaceApplication;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.Constants;
import com.syvador.util.MyAsyncTask;
import com.syvador.util.ShareUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends GenericHomeFragment implements Runnable {

	/**
	 * Bound to photoList, so each change to that list is followed by notifyDataSetChanged.
	 */
	private HomeAdapter adapter;
	/**
	 * True while a like request is pending; setLike ignores taps until SetLikeTask clears it, so
	 * only one like toggle runs at a time.
	 */
	private boolean hasLikeClicked = false;
	private View ptrLayout;

	/**
	 * Index of the row last passed to a share method.
	 */
	public int positionToShare = 0;
	/*
	 * Handler che imposta il flag requestExecuted della classe
	 * GenericHomeFragment a false
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs after each fetch in run(), including failed ones, so a later scroll or the post
			// in updateGrid can start the next page.
			requestExecuted = false;
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.home_layout, container,
				false);
		noNews = rootView.findViewById(R.id.noNews);
		pBar = (ProgressBar) rootView.findViewById(R.id.pB1);
		pBar.getIndeterminateDrawable().setColorFilter(Color.RED,
				PorterDuff.Mode.MULTIPLY);

		list = (ListView) rootView.findViewById(R.id.list1);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			private int currentVisibleItemCount;
			private int currentFirstVisibleItem;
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
					// Image loading is paused during touch scroll or fling when the inherited
					// flags allow it, and resumed once the list stops.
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
				// end of the list reached: load the next page
				if (currentFirstVisibleItem + currentVisibleItemCount == totalViewItem
						&& !requestExecuted && !allItemsRetrieved) {

					requestExecuted = true;
					Thread thread = new Thread(HomeFragment.this);
					thread.start();

				}
			}
		});
		ptrLayout = rootView.findViewById(R.id.ptr_layout);
		return rootView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Category index from the arguments; it is passed to every gallery request in run().
		index = this.getArguments().getInt("index");
		photoList = new ArrayList<Photo>();
		adapter = new HomeAdapter(activity, R.layout.home_item, photoList);
		((ListView) list).setAdapter(adapter);
		addPullToRefreshWithLayout(ptrLayout);
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Hides the action bar home icon on screens 480 pixels wide or narrower.
		if (metrics.widthPixels <= 480) {
			activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
		}

		// Clears the static share guard so the share methods can start a new share.
		ShareUtil.isCalled = false;
		downloadGallery();
	}

	@Override
	protected void updateGrid(List<Photo> photoTmp) {
		// A null page, meaning a failed request, leaves the list untouched.
		if (photoTmp != null) {
			// A page shorter than Constants.PHOTO_FOR_HOME is taken as the last one.
			if (photoTmp.size() < Constants.PHOTO_FOR_HOME) {
				allItemsRetrieved = true;
			}
			// Swaps the old placeholder for the new page, e.g. [p1, p2, null] plus a short page
			// [p3] gives [p1, p2, p3], while a full page keeps a new null at the end.
			if (!photoList.isEmpty()
					&& photoList.get(photoList.size() - 1) == null) {
				photoList.remove(photoList.size() - 1);
			}
			photoList.addAll(photoTmp);
			if (!allItemsRetrieved) {
				photoList.add(null);
			}

			adapter.notifyDataSetChanged();

			// Runs after layout: if the placeholder is already on screen, because the list is too
			// short to scroll, no scroll event would trigger loading, so the placeholder is
			// removed and the next page is fetched at once.
			list.post(new Runnable() {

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
						Thread thread = new Thread(HomeFragment.this);
						thread.start();
					}
				}
			});

		}
	}

	@Override
	public void run() {
		// -1 is sent when the list is empty, asking for the first page.
		long lastIdPhoto = -1;
		if (photoList != null && photoList.size() > 0) {

			// With a trailing null placeholder the last real photo is one position earlier; its id
			// is the paging cursor for the next request.
			if (photoList.contains(null)) {
				lastIdPhoto = Long.parseLong(photoList.get(
						photoList.size() - 2).getIdFoto());
			} else {
				lastIdPhoto = Long.parseLong(photoList.get(photoList.size() - 1)
						.getIdFoto());
			}

		}
		// Network call made on the calling background thread, not the UI thread.
		final List<Photo> photoTmp = ConnectionUtil.getGalleryHome(
				iPlaceApplication.getMyUser(), lastIdPhoto, index, false, false);
		if (photoTmp != null) {

			// An empty page also ends paging, in addition to the short-page check in updateGrid.
			if (photoTmp.isEmpty())
				allItemsRetrieved = true;

			// The page is copied into a new list before being handed to the UI thread.
			final List<Photo> photoTmp2 = new ArrayList<Photo>();
			photoTmp2.addAll(photoTmp);

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateGrid(photoTmp2);

				}
			});
		}

		handler.sendEmptyMessage(0);
	}

	public void goToProfile(int position) {

		if (photoList != null) {
			Photo selectedItem = photoList.get(position);
			Intent intent = new Intent(activity,
					ImageTransparentActivity.class);
			// Passes only the owner's user id of the tapped photo.
			intent.putExtra("user", selectedItem.getIdUtenteFB());
			startActivity(intent);
		}
	}

	public void goToGallery(int index) {
		if (photoList != null) {
			Photo selectedItem = photoList.get(index);
			// Builds a Night from the photo's evening id, venue and date for the photo grid
			// screen.
			Night night = new Night();
			night.setId(selectedItem.getIdSerata());
			night.setLocale(selectedItem.getLocale());
			night.setData(selectedItem.getDataPhotogallery());
			Intent intent = new Intent(activity, GridPhotoActivity.class);
			intent.putExtra("night", night);
			activity.startActivityForResult(intent, 1);
		}
	}

	public void goToLocalDetail(int index) {
		if (photoList != null) {
			Photo photo = photoList.get(index);

			// Opens the venue screen only when the photo has a place id that is not blank and not
			// the text "null"; that id is then parsed as a long.
			if (photo.getIdLuogoFB() != null
					&& !photo.getIdLuogoFB().trim().equals("")
					&& !photo.getIdLuogoFB().trim().equalsIgnoreCase("null")) {
				Local local = new Local();
				local.setName(photo.getLocale());

				local.setIdLuogoFB(Long.parseLong(photo.getIdLuogoFB()));
				Intent intent = new Intent(activity, LocalDetailActivity.class);
				intent.putExtra("night_for_place", local);
				startActivity(intent);
			}
		}

	}

	public void setLike(int position, View holder, View likesBar) {
		if (!hasLikeClicked && photoList != null && activity != null) {
			// Skipped while another like is pending or when the list or activity is missing.
			SetLikeTask task = new SetLikeTask(position, holder, likesBar);
			task.executeAsyncTask();
		}

	}

	public void goToLikes(int index) {
		if (photoList != null) {
			Photo photo = photoList.get(index);

			Intent intent = new Intent(activity, LikesActivity.class);
			// The row index travels with the photo so the result can be matched back to the row in
			// setCount.
			intent.putExtra("photo", photo);
			intent.putExtra("index", index);
			activity.startActivityForResult(intent, FirstActivity.REQUEST_CODE.LIKES);
		}
	}

	public void goToComments(int index) {
		if (photoList != null) {
			Photo photo = photoList.get(index);

			Intent intent = new Intent(activity, CommentsActivity.class);
			intent.putExtra("photo", photo);
			intent.putExtra("index", index);
			activity.startActivityForResult(intent, FirstActivity.REQUEST_CODE.COMMENTS);
		}
	}

	public void goToTags(int index) {
		if (photoList != null) {
			Photo photo = photoList.get(index);

			Intent intent = new Intent(activity, FriendsActivity.class);
			intent.putExtra("photo", photo);
			intent.putExtra("index", index);
			activity.startActivityForResult(intent, FirstActivity.REQUEST_CODE.TAGS);
		}
	}

	/** Sets the count that the comments (2), likes (3) or tags (4) screen hands back on its photo. */
	public void setCount(int requestCode, Intent data) {
		// The index returned by the opened screen picks the row, defaulting to 0 when absent.
		Photo photo = photoList.get(data.getIntExtra("index", 0));
		if (requestCode == FirstActivity.REQUEST_CODE.COMMENTS) {
			photo.setNumCommenti(data.getIntExtra(Constants.NUM_COMMENTS, 0));
		} else if (requestCode == FirstActivity.REQUEST_CODE.LIKES) {
			photo.setNumLikes(data.getIntExtra(Constants.NUM_LIKES, 0));
		} else {
			photo.setNumTags(data.getIntExtra(Constants.NUM_TAGS, 0));
		}
		adapter.notifyDataSetChanged();
	}

	public void shareFB(int index) {

		if (photoList != null) {

			positionToShare = index;

			Photo photoToShare = photoList.get(index);

			// ShareUtil.isCalled is a static guard: once a share starts, further share taps are
			// ignored until it is reset, as onActivityCreated does.
			if (!ShareUtil.isCalled) {
				ShareUtil.isCalled = true;
				activity.shareUtil = new ShareUtil(activity, photoToShare,
						activity.getUiHelper());
				activity.shareUtil.performFBPublish();
			}

		}

	}

	public void shareGoogle(int index) {

		if (photoList != null) {

			positionToShare = index;

			Photo photoToShare = photoList.get(index);

			if (!ShareUtil.isCalled) {
				ShareUtil.isCalled = true;
				activity.shareUtil = new ShareUtil(activity, photoToShare,
						activity.getUiHelper());
				activity.shareUtil.performGPlusPublish();
			}

		}

	}

	public void shareTwitter(int index) {

		if (photoList != null) {

			positionToShare = index;

			Photo photoToShare = photoList.get(index);

			if (!ShareUtil.isCalled) {
				ShareUtil.isCalled = true;
				activity.shareUtil = new ShareUtil(activity, photoToShare,
						activity.getUiHelper());
				activity.shareUtil.performTwitterPublish();
			}

		}

	}

	public void shareInstagram(int index) {

		if (photoList != null) {

			positionToShare = index;

			Photo photoToShare = photoList.get(index);

			if (!ShareUtil.isCalled) {
				ShareUtil.isCalled = true;
				activity.shareUtil = new ShareUtil(activity, photoToShare,
						activity.getUiHelper());
				activity.shareUtil.performInstagramPublish();
			}

		}

	}

	/**
	 * Toggles a photo's like with an optimistic update and reverts the change if the server
	 * reports failure.
	 */
	public class SetLikeTask extends MyAsyncTask<Void, Void, Object> {

		private int position;
		/**
		 * Like count before the toggle, restored on failure.
		 */
		private long oldLike;
		/**
		 * New like state sent to the server; for example, an unliked photo with 5 likes becomes
		 * liked with 6, and a failure restores 5 and unliked.
		 */
		private boolean isLike;

		public SetLikeTask(int position, View holder, View likesBar) {
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			if (activity != null && activity.isRunning) {

				hasLikeClicked = true;
				// optimistic update, reverted in onPostExecute on failure
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						isLike = !photoList.get(position).isLike();
						oldLike = photoList.get(position).getNumLikes();
						long numLike = photoList.get(position).getNumLikes();

						if (isLike) {
							numLike += 1;
						}

						else {
							numLike -= 1;
						}

						photoList.get(position).setLike(isLike);
						photoList.get(position).setNumLikes(numLike);

						adapter.notifyDataSetChanged();

					}
				});

			}
			else {
				// When the activity is gone the flag is cleared so later taps are not blocked.
				hasLikeClicked = false;
			}

		}

		@Override
		protected Object doInBackground(Void... params) {

			// Sends the target state computed in onPreExecute, not the photo's current flag.
			return ConnectionUtil.setLike(iPlaceApplication.getMyUser(),
					photoList.get(position).getIdFoto(), isLike);

		}

		@Override
		protected void onPostExecute(Object result) {
			if (activity != null && activity.isRunning) {
				// A Boolean result is expected; false triggers the rollback below.
				final boolean res = (Boolean) result;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (!res) {

							photoList.get(position).setNumLikes(oldLike);
							photoList.get(position).setLike(!isLike);
							adapter.notifyDataSetChanged();
						}

						// Cleared whether the request succeeded or not, allowing the next like
						// tap.
						hasLikeClicked = false;
					}
				});

			}
			else {
				hasLikeClicked = false;
			}

		}

	}

}
