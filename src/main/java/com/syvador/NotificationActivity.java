/*
 * Shows the user's notifications in a list and, when one is tapped, opens the screen that matches
 * it. On creation a DownloadCacheTask calls getNotify with true and fills the shared notifiche
 * list. When it finishes it starts a RefreshTask, which calls getNotify with false. A successful
 * refresh then starts a BannerTask, which may insert a banner as the first row. Pull-to-refresh
 * runs the RefreshTask and BannerTask steps again through refreshTask. Each task touches notifiche
 * and the views only inside runOnUiThread, and its post-execute step does nothing when isRunning
 * is false.
 */
package com.syvador;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvador.adapter.NotificationsAdapter;
import com.syvador.bean.Night;
import com.syvador.bean.Notification;
import com.syvador.bean.Photo;
import com.syvador.bean.PhotoList;
import com.syvador.bean.User;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	private NotificationsAdapter	adapter;
	private ListView				list;
	/**
	 * The adapter's backing list: the tasks clear and refill this same list and then call
	 * notifyDataSetChanged, so the adapter is never handed a new list.
	 */
	private List<Notification>		notifiche;
	private View					noNotify;
	private ProgressBar				pBar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_layout);

		lastBtnPressed = LEFT_MENU.NOTIFY;
		setDrawerLayout();

		setTitle(R.string.notifications);

		pBar = (ProgressBar) findViewById(R.id.pB8);
		// Tints the indeterminate spinner red by multiplying its drawable's colors.
		pBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		noNotify = findViewById(R.id.noNotifications);

		list = (ListView) findViewById(R.id.list2);
		list.setOnItemClickListener(this);

		notifiche = new ArrayList<Notification>();
		adapter = new NotificationsAdapter(this, R.layout.notification_item, notifiche);
		list.setAdapter(adapter);

		addPullToRefreshWithLayout(findViewById(R.id.ptr_layout));
		// The first load starts at once, and its completion triggers the refresh.
		new DownloadCacheTask().executeAsyncTask();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item id must match the check in onOptionsItemSelected.
		menu.add(Menu.NONE, MENU.HOME, Menu.NONE, getString(R.string.home)).setIcon(R.drawable.btn_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each press of the home button toggles lock. While lock is true, the home item is
		// ignored.
		if (item.getItemId() == android.R.id.home)
		{
			lock = !lock;
		}

		if (!lock)
		{
			if (item.getItemId() == MENU.HOME)
			{
				Intent intent = new Intent(this, HomeFragmentActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("first_activity", true);
				startActivity(intent);
				this.finish();
				this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// When a banner is present it sits at position 0, so the position maps straight to the
		// adapter item, banner included.
		Notification selectedItem = adapter.getItem(position);

		// Banner rows open their link in a browser; other rows are turned into Night, Photo and
		// User objects built from the notification's own fields.
		if (selectedItem.isBanner())
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedItem.getLinkBanner()));
			startActivity(browserIntent);
		} else
		{
			Night night = new Night();
			night.setId(selectedItem.getIdPhotogallery());
			night.setLocale(selectedItem.getLuogo());
			night.setData(selectedItem.getDataPhotogallery());

			Photo photo = new Photo();
			photo.setIdFoto(selectedItem.getIdFoto().toString());
			photo.setIdSerata(selectedItem.getIdPhotogallery());
			photo.setPercorso(selectedItem.getPercorsoFoto());
			List<Photo> lp = new ArrayList<Photo>();
			lp.add(photo);
			PhotoList photoList = new PhotoList(lp);

			int azione = selectedItem.getIdAction();
			Intent intent;
			// Action codes 1, 2 and 4 open the single photo, 3 opens the grid for the night, and 5
			// opens the profile of the notification's user; any other code opens nothing.
			switch (azione)
			{
			case 1:
			case 2:
			case 4:
			{
				intent = new Intent(this, DetailPhotoActivity.class);
				intent.putExtra("photo", photoList);
				intent.putExtra("night", night);
				intent.putExtra("from_notify", true);
				startActivity(intent);
			}
				break;
			case 3:
				intent = new Intent(this, GridPhotoActivity.class);
				intent.putExtra("night", night);
				startActivity(intent);
				break;
			case 5:
				intent = new Intent(this, ProfileActivity.class);
				User user = new User();
				user.setUserID(selectedItem.getIdUtenteFB());
				user.setName(selectedItem.getUsername());
				intent.putExtra("user", user);
				startActivity(intent);
				break;
			}
		}
	}

	/**
	 * First load: shows the spinner, fetches with the flag set to true, fills the list, then hands
	 * over to a RefreshTask.
	 */
	private class DownloadCacheTask extends MyAsyncTask<Object, Void, Void>
	{
		private List<Notification>	notificheTmp;

		@Override
		protected void onPreExecute()
		{
			if (isRunning)
			{
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						noConnectionLayout.setVisibility(View.GONE);
						list.setVisibility(View.GONE);
						pBar.setVisibility(View.VISIBLE);
						noNotify.setVisibility(View.GONE);
					}
				});
			}
		}

		@Override
		protected Void doInBackground(Object... params)
		{
			// Runs on the worker thread; the result is held in the field until onPostExecute reads
			// it on the UI thread.
			notificheTmp = ConnectionUtil.getNotify(iPlaceApplication.getMyUser(), true);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (isRunning)
			{
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						// Clearing first means a null or empty result leaves the list empty.
						notifiche.clear();
						if (notificheTmp != null && !notificheTmp.isEmpty())
						{
							notifiche.addAll(notificheTmp);
						}
						adapter.notifyDataSetChanged();
						list.setVisibility(View.VISIBLE);
						pBar.setVisibility(View.GONE);
						// A null result hides the empty view, an empty result shows it, and a
						// non-empty result leaves it hidden as onPreExecute set it.
						if (notificheTmp == null)
						{
							noNotify.setVisibility(View.GONE);
						} else if (notificheTmp.isEmpty())
						{
							noNotify.setVisibility(View.VISIBLE);
						}
						setRefresh(true);
						// Every first load is followed by a second request with the flag set to
						// false.
						new RefreshTask().executeAsyncTask();
					}
				});
			}
		}
	}

	@Override
	protected void refreshTask()
	{
		// Runs the base refresh step before starting a new RefreshTask.
		super.refreshTask();
		new RefreshTask().executeAsyncTask();
	}

	private class RefreshTask extends MyAsyncTask<Void, Void, Void>
	{
		private List<Notification>	notificheTmp;

		public RefreshTask()
		{

		}

		@Override
		protected void onPreExecute()
		{
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					noConnectionLayout.setVisibility(View.GONE);
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Same request as the first load but with the flag set to false.
			notificheTmp = ConnectionUtil.getNotify(iPlaceApplication.getMyUser(), false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (isRunning)
			{
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						// On a null result the current entries stay on screen, the no-connection
						// view appears and the pull-to-refresh finishes.
						if (notificheTmp == null)
						{
							noConnectionLayout.setVisibility(View.VISIBLE);
							notifyPullToRefresh();
						} else
						{
							// Clearing also drops any banner added earlier, so a refresh never
							// shows two banners; BannerTask adds a fresh one below.
							notifiche.clear();
							if (notificheTmp.isEmpty())
							{
								noNotify.setVisibility(View.VISIBLE);
							} else
							{
								noNotify.setVisibility(View.GONE);
								notifiche.addAll(notificheTmp);
							}
							adapter.notifyDataSetChanged();
							list.setVisibility(View.VISIBLE);
							notifyPullToRefresh();

							// The banner is fetched only after a successful refresh, so a failed
							// refresh leaves the current rows, banner included, untouched.
							new BannerTask().executeAsyncTask();
						}
					}
				});
			}
		}
	}

	private class BannerTask extends MyAsyncTask<Void, Void, Void>
	{
		private Notification	banner;

		public BannerTask()
		{

		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Any exception leaves banner null, so no row is added.
				banner = ConnectionUtil.getBanner(iPlaceApplication.getMyUser());
			} catch (Exception e)
			{

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (isRunning)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (banner != null && banner.isBannerActive())
						{
							// Flagging it makes onItemClick open its link instead of a photo
							// screen.
							banner.setBanner(true);
							noNotify.setVisibility(View.GONE);
							// Index 0 puts the banner above every notification.
							notifiche.add(0, banner);
							adapter.notifyDataSetChanged();
							list.setVisibility(View.VISIBLE);
						}
					}
				});
			}

		}
	}
}
