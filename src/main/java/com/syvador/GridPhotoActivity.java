/*
 * Shows a paged grid of photos from one of three sources: a night's photos, all photos of a place,
 * or the photos a user liked. The source is chosen from intent extras in onCreate. Each onResume
 * clears the list and loads the first page through one of three async tasks. Later pages are
 * fetched by run() on a worker thread when the grid reaches its end. The UI and the worker share
 * the lastPhotoId cursor, the requestExecuted busy flag and allItemsRetrieved. A trailing null in
 * foto marks that more pages may follow.
 */
package com.syvador;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvador.adapter.PhotoAdapter;
import com.syvador.bean.Local;
import com.syvador.bean.Night;
import com.syvador.bean.Photo;
import com.syvador.bean.PhotoList;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.Constants;
import com.syvador.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class GridPhotoActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, Runnable {

	private static final String TAG = GridPhotoActivity.class.getName();

	private GridView grid;
	private ProgressBar pBar;
	private List<Photo> foto;
	private PhotoAdapter adapter;

	private Night night;
	private Local place;

	private boolean isAction;
	private String profile_user_id;

	/**
	 * Paging cursor: the id of the last real photo in foto, or -1 to request the first page. Every
	 * ConnectionUtil fetch receives it.
	 */
	private long lastPhotoId;
	/**
	 * Set on the UI thread before a worker thread starts and cleared by handler once run() ends,
	 * so at most one next-page request runs at a time.
	 */
	private boolean requestExecuted;
	private boolean allItemsRetrieved = false;

	/**
	 * Created on the UI thread, so the flag is cleared on the main thread. Because run() queues
	 * its runOnUiThread update before sending the message, updateGrid has already run when the
	 * flag clears.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			requestExecuted = false;
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.grid_layout);

		setDrawerLayout();

		pBar = (ProgressBar) findViewById(R.id.pB1);
		pBar.getIndeterminateDrawable().setColorFilter(Color.RED,
				PorterDuff.Mode.MULTIPLY);

		grid = (GridView) findViewById(R.id.grid1);
		grid.setOnItemClickListener(this);

		
		// Grid column number
		float scalefactor = getResources().getDisplayMetrics().density * 80;
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;

		// Each column is about 80dp wide. With density 2.0, scalefactor is 160px, so a 1080px wide
		// screen gets (int)(1080 / 160) = 6 columns.
		int columns = (int) (width / scalefactor);
		grid.setNumColumns(columns);

		foto = new ArrayList<Photo>();
		adapter = new PhotoAdapter(this, R.layout.grid_item, foto);
		grid.setAdapter(adapter);

		// onScroll only records positions. The next-page check happens when the scroll state
		// changes.
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {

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
				// Example: first visible 12 plus 8 visible equals a total of 20, so the last cell
				// is on screen and a load starts.
				if ((currentFirstVisibleItem + currentVisibleItemCount == totalViewItem)
						&& !requestExecuted && !allItemsRetrieved) {
					// Last item visible and no active requests
					requestExecuted = true;

					Thread thread = new Thread(GridPhotoActivity.this);
					thread.start();
				}
			}

		});

		// With no night extra, a placeholder Night without an id is built. That null id sends
		// loading to the place path or the liked-photos path in onResume and run().
		night = (Night) getIntent().getSerializableExtra("night");

		if (night == null) {
			night = new Night();
			// sto arrivando dal menu opzioni
			isAction = getIntent().getBooleanExtra("options", false);

			if (!isAction) {
				// sto arrivando dal place detail
				place = (Local) getIntent().getSerializableExtra("place");
				night.setLocale(place.getName());
			} else {
				profile_user_id = getIntent().getStringExtra("user");
				night.setLocale(getString(R.string.photos_that_I_like));
			}
		}

		setTitle(night.getLocale());

		// The subtitle is set only for a date that is non-blank and not the literal text "null".
		if (night.getData() != null && !night.getData().trim().equals("")
				&& !night.getData().trim().equals("null")) {
			getSupportActionBar().setSubtitle(night.getData());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paging resets on every resume, so the grid reloads from the first page. Changing
		// lastPhotoId also makes run() discard results from a worker that is still in flight.
		allItemsRetrieved = false;
		lastPhotoId = -1;
		foto.clear();
		adapter.notifyDataSetChanged();
		
		// Starts the first-page task from the UI thread's queue, after this reset.
		grid.post(new Runnable() {

			@Override
			public void run() {
				if (night.getId() != null) {
					new DownloadFotoTask().executeAsyncTask();
				} else {
					if (!isAction) {
						new GetPlaceAllPhotoTask().executeAsyncTask();
					} else {
						new GetPhotoLikeUser().executeAsyncTask();
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The place and upload actions are offered only outside the liked-photos mode.
		if (!isAction) {

			menu.add(0, MENU.TO_LOCAL, 0, R.string.lbl_local)
					.setIcon(R.drawable.btn_luoghi_2)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			menu.add(0, MENU.ADD_PHOTO, 0,
					getString(R.string.add_photo))
					.setIcon(R.drawable.btn_add_photo)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			lock = !lock;
		}

		// menu actions are handled only while the drawer lock is off
		if (!lock) {
			switch (item.getItemId()) {
			case MENU.ADD_PHOTO:
				if (no_fb) {
					showCheckNoFbMessage();
				} else
					goToUploadPhoto();
				break;
			case MENU.TO_LOCAL:
				goToLocalDetail();
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {

		// Skips the trailing null cell that marks more pages.
		if (foto.get(position) != null) {
			Intent intent = new Intent(this, DetailPhotoActivity.class);

			// Works on a copy, so dropping the placeholder leaves the grid's list intact. position
			// stays valid because the placeholder is always last.
			List<Photo> fotoTmp = new ArrayList<Photo>(foto);

			if (fotoTmp != null && !fotoTmp.isEmpty() && fotoTmp.get(fotoTmp.size() - 1) == null) {
				fotoTmp.remove(fotoTmp.size() - 1);
			}

			PhotoList listFoto = new PhotoList(fotoTmp);
			intent.putExtra("photo", listFoto);
			intent.putExtra("index", position);

			if (!isAction) {
				intent.putExtra("night", night);

				if (place != null) {
					intent.putExtra("place", place);
				}

			} else {

				// sto andando a vedere le singole foto
				Night mNight = new Night();
				mNight.setLocale(getString(R.string.my_profile));
				mNight.setData("");
				intent.putExtra("night", mNight);
				intent.putExtra("user", profile_user_id);

			}
			startActivity(intent);
		}

	}

	/**
	 * Merges one page into foto. A null page changes nothing.
	 */
	private void updateGrid(List<Photo> photoTmp) {
		
		if (photoTmp != null) {
			// A page shorter than PHOTO_FOR_PAGE is taken as the final one.
			if (photoTmp.size() < Constants.PHOTO_FOR_PAGE) {
				allItemsRetrieved = true;
			}
			// Removes the old placeholder, so new photos follow the last real one.
			if (!foto.isEmpty() && foto.get(foto.size() - 1) == null) {
				foto.remove(foto.size() - 1);
			}
			foto.addAll(photoTmp);
			if (foto.size() > 0) {
				// The cursor is read before a new placeholder is added, so it is always a real
				// photo's idFoto.
				lastPhotoId = Long
						.parseLong(foto.get(foto.size() - 1).getIdFoto());
			} else {
				lastPhotoId = -1;
			}
			if (!allItemsRetrieved) {
				foto.add(null);
			}
			adapter.notifyDataSetChanged();
			// After layout, a visible placeholder means the list may not fill the screen, so no
			// scroll event would ask for more. The placeholder is removed and the next page is
			// fetched at once.
			grid.post(new Runnable() {

				@Override
				public void run() {
					int lastVisiblePosition = grid.getLastVisiblePosition();
					if (foto != null && lastVisiblePosition > 0 && lastVisiblePosition < foto.size() && foto.get(lastVisiblePosition) == null && !requestExecuted && !allItemsRetrieved) {
						foto.remove(lastVisiblePosition);
						adapter.notifyDataSetChanged();
						
						requestExecuted = true;
		 
						Thread thread = new Thread(GridPhotoActivity.this);
						thread.start();
					}
				}

			});
		}
	}

	/**
	 * Runs on a worker thread and uses the same source and cursor as the first-page tasks. A null
	 * result, or a page whose cursor is no longer the list's, changes nothing except clearing the
	 * busy flag.
	 */
	public void run() {

		List<Photo> photoTmp = null;
		// A resume meanwhile reloads from the first page, which moves the cursor.
		final long cursor = lastPhotoId;

		if (night.getId() != null) {
			photoTmp = ConnectionUtil.getPhoto(night.getId(), cursor);
		} else {
			if (!isAction) {
				photoTmp = ConnectionUtil.getGalleryPlaceAllPhoto(place, cursor);
			} else {
				photoTmp = ConnectionUtil.getPhotoLikeUser(profile_user_id, cursor);
			}
		}
		
		if (photoTmp != null) {
		
			// An empty page only marks the end when no resume has moved the cursor meanwhile.
			if (photoTmp.isEmpty() && cursor == lastPhotoId) {
				allItemsRetrieved = true;
			}
			
			// The copy is handed to the UI thread.
			final List<Photo> photoTmp2 = new ArrayList<Photo>();
			photoTmp2.addAll(photoTmp);
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Drops a page fetched for a cursor that onResume or a newer page has since
					// replaced.
					if (cursor == lastPhotoId) {
						updateGrid(photoTmp2);
					}
				}

			});
		}

		// Sent in every case, including a null result, so later scrolls can request again.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Takes the place id from the first photo. A blank, missing or non-numeric value yields null,
	 * since Long.parseLong throws on null or bad text and the catch keeps idluogo null.
	 */
	private Long getIdLuogoFB() {

		String idLuogoFB = null;

		if (!foto.isEmpty()) {
			idLuogoFB = foto.get(0).getIdLuogoFB();

			if (idLuogoFB != null && idLuogoFB.trim().equals("")) {
				idLuogoFB = null;
			}
		}
		Long idluogo = null;
		try {
			idluogo = Long.parseLong(idLuogoFB);
		} catch (Exception e) {
		}
		return idluogo;
	}

	/**
	 * Loads the first page of a night's photos while the progress bar hides the grid.
	 */
	private class DownloadFotoTask extends MyAsyncTask<Object, Void, Void> {

		private List<Photo> fotoTmp;

		@Override
		protected void onPreExecute() {

			// UI changes happen only while the inherited isRunning flag is set.
			if (isRunning) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pBar.setVisibility(View.VISIBLE);
						grid.setVisibility(View.GONE);
					}
				});
			}

		}

		@Override
		protected Void doInBackground(Object... params) {

			fotoTmp = ConnectionUtil.getPhoto(night.getId(), lastPhotoId);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (isRunning) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A null or empty first page shows a message and leaves the screen.
						// updateGrid still runs and ignores null.
						if (fotoTmp == null || fotoTmp.isEmpty()) {
							Toast.makeText(getApplicationContext(), getString(R.string.photogallery_removed),
									Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK);
							onBackPressed();
						}

						updateGrid(fotoTmp);
						grid.setVisibility(View.VISIBLE);
						pBar.setVisibility(View.GONE);
					}

				});
			}
		}
	}

	/**
	 * Loads the first page of a place's photos. It follows the same show-bar, fetch, update steps
	 * as DownloadFotoTask.
	 */
	private class GetPlaceAllPhotoTask extends MyAsyncTask<Void, Void, Void> {

		private List<Photo> fotoTmp;

		@Override
		protected void onPreExecute() {

			if (isRunning) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pBar.setVisibility(View.VISIBLE);
						grid.setVisibility(View.GONE);
					}
				});
			}

		}

		@Override
		protected Void doInBackground(Void... params) {

			fotoTmp = ConnectionUtil.getGalleryPlaceAllPhoto(place, lastPhotoId);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (isRunning) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// An empty first page leaves the screen without a message.
						if (fotoTmp == null || fotoTmp.isEmpty()) {
							setResult(RESULT_OK);
							onBackPressed();
						}

						updateGrid(fotoTmp);
						grid.setVisibility(View.VISIBLE);
						pBar.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	/**
	 * Loads the first page of photos liked by profile_user_id. It follows the same flow as the
	 * other first-page tasks.
	 */
	private class GetPhotoLikeUser extends MyAsyncTask<Void, Void, Void> {

		private List<Photo> fotoTmp;

		@Override
		protected void onPreExecute() {

			if (isRunning) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pBar.setVisibility(View.VISIBLE);
						grid.setVisibility(View.GONE);
					}
				});
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			fotoTmp = ConnectionUtil.getPhotoLikeUser(profile_user_id, lastPhotoId);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (isRunning) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (fotoTmp == null || fotoTmp.isEmpty()) {
							setResult(RESULT_OK);
							onBackPressed();
						}

						updateGrid(fotoTmp);
						grid.setVisibility(View.VISIBLE);
						pBar.setVisibility(View.GONE);
					}

				});
			}
		}
	}

	/**
	 * A known place is passed as an object. Otherwise the night's id, locale and date are passed
	 * as strings, so an absent date becomes "null".
	 */
	private void goToUploadPhoto() {
		if (night.getId() != null || place != null) {
			Intent intent = new Intent(this, LoadPhotoActivity.class);

			if (place != null) {
				intent.putExtra("place", place);
			} else {
				intent.putExtra("night", String.valueOf(night.getId()));
				intent.putExtra("place", String.valueOf(night.getLocale()));
				intent.putExtra("date", String.valueOf(night.getData()));
			}
			startActivity(intent);
		}
	}

	/**
	 * A place's own id takes precedence over the id taken from the first photo. Nothing opens when
	 * neither is known.
	 */
	private void goToLocalDetail() {

		Long idluogo = getIdLuogoFB();

		if (place != null) {
			idluogo = place.getIdLuogoFB();
		}

		if (idluogo != null) {
			Local local = new Local();
			local.setName(night.getLocale());
			local.setIdLuogoFB(idluogo);

			Intent intent = new Intent(this, LocalDetailActivity.class);

			intent.putExtra("night_for_place", local);

			startActivity(intent);
		}
	}
}
