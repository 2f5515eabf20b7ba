/*
 * A popup that lists actions with their counts and checked states, in one of two modes chosen by
 * whether a "place" extra was passed. With a place, the first action is left out, counts come from
 * getNumActionPlace, and a tap opens the users who did that action there. Without one, counts come
 * from getActionsOfUser for the "user" extra; tapping row 0 opens photos (or shows a toast when
 * its count is 0), and other rows open places. DownloadActionsTask builds the list from two
 * resource arrays and merges the server data into it. The OK button returns the ids of the checked
 * actions as an int array.
 */
package com.syvador;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvador.adapter.PlaceActionsAdapter;
import com.syvador.bean.Action;
import com.syvador.bean.Local;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class PlaceActionsActivity extends TransparentActivity
{
	private PlaceActionsAdapter	adapter;

	private List<Action>		actions;
	/**
	 * The loop reads actionsStr[i] for each index of actions_resource, so this array must be at
	 * least as long as that one.
	 */
	private String[]			actionsStr;
	private ListView			list;

	private ProgressBar			pBar;
	private TypedArray			actionsRes;
	private Local				place;

	private String				user_id;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_actions_layout);

		actionsStr = getResources().getStringArray(R.array.actions_description);
		pBar = (ProgressBar) findViewById(R.id.pBar);
		pBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		place = (Local) getIntent().getSerializableExtra("place");

		user_id = getIntent().getStringExtra("user");

		if (!isPopupFromPlace())
		{
			// The bottom view is shown only in place mode.
			findViewById(R.id.bottom).setVisibility(View.GONE);
		}

		actions = new ArrayList<Action>();
		adapter = new PlaceActionsAdapter(this, R.layout.place_actions_item, actions);
		list = (ListView) findViewById(R.id.action_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (!isPopupFromPlace())
				{
					// Without a place the first index is 0, so row 0 holds action id 0.
					if (position == 0)
					{
						if (actions.get(position).getNumber() != 0)
							goToPhotoList(position);
						else
							Toast.makeText(PlaceActionsActivity.this, getString(R.string.no_likes_available), Toast.LENGTH_SHORT).show();
					} else
						goToPlacesList(position);
				} else
				{
					goToUsersList(position);
				}
			}
		});

		TextView cancelButton = (TextView) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		TextView okButton = (TextView) findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (!no_fb)
				{
					ArrayList<Integer> listID = new ArrayList<Integer>();

					for (Action a : actions)
					{
						if (a.isChecked())
							listID.add(a.getId());
					}

					// Unboxes the checked ids into an int[] for the "actions" result extra.
					int[] ids = new int[listID.size()];
					for (int i = 0; i < listID.size(); i++)
					{
						ids[i] = listID.get(i).intValue();
					}

					Intent data = new Intent();
					data.putExtra("actions", ids);

					// The result is set before leaving so the caller receives the ids with
					// RESULT_OK.
					setResult(RESULT_OK, data);
					onBackPressed();
				} else
				{
					showCheckNoFbMessage();
				}
			}
		});

		new DownloadActionsTask().executeAsyncTask();
	}

	public boolean isPopupFromPlace()
	{
		return place != null;
	}

	private class DownloadActionsTask extends MyAsyncTask<Object, Void, Void>
	{
		private List<Action>	actionsTmp;
		// Filled on the worker thread, then copied into actions on the UI thread, which alone
		// touches the adapter's list.
		private List<Action>	actionsNew;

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
						list.setVisibility(View.GONE);
						pBar.setVisibility(View.VISIBLE);
					}
				});
			}
		}

		@Override
		protected Void doInBackground(Object... params)
		{
			// Recycled right after the loop below, once the resource ids are copied out.
			actionsRes = getResources().obtainTypedArray(R.array.actions_resource);
			actionsNew = new ArrayList<Action>();

			// With a place, index 0 is skipped but ids stay equal to resource indexes, so list
			// position p holds action id p+1; for example, row 2 is action 3.
			int first = 0;
			if (isPopupFromPlace())
				first = 1;

			for (int i = first; i < actionsRes.length(); i++)
			{
				Action action = new Action();
				action.setId(i);
				action.setDescription(actionsStr[i]);
				action.setResId(actionsRes.getResourceId(i, -1));
				actionsNew.add(action);
			}
			actionsRes.recycle();

			// Update number and checked state
			if (isPopupFromPlace())
				actionsTmp = ConnectionUtil.getNumActionPlace(iPlaceApplication.getMyUser(), String.valueOf(place.getIdLuogoFB()));
			else
				actionsTmp = ConnectionUtil.getActionsOfUser(user_id);

			// Becomes true once any matched action whose id is not 1 comes back checked.
			boolean othersChecked = false;
			if (actionsTmp != null && !actionsTmp.isEmpty())
			{
				Action action;
				for (Action a : actionsNew)
				{
					action = null;
					for (Action b : actionsTmp)
					{
						// With no_fb every server entry is unchecked before matching, so no row
						// shows as checked.
						if (no_fb)
							b.setChecked(false);

						if (b.getId() == a.getId())
						{
							action = b;
							break;
						}
					}
					if (action != null)
					{
						a.setNumber(action.getNumber());
						a.setChecked(action.isChecked());
						if (a.getId() != 1 && !othersChecked)
							if (a.isChecked())
								othersChecked = true;
						// Each local id matches at most one server entry; removing the match
						// shortens the scans for later actions.
						actionsTmp.remove(action);
					}
				}
			}

			// Disables the first row when another action is checked: with a place that row is id
			// 1, without one it is id 0.
			if (othersChecked)
				actionsNew.get(0).setDisabled(true);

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
						// Copied into the adapter's own list on the UI thread, so the adapter
						// never sees a half-built list.
						actions.clear();
						actions.addAll(actionsNew);
						adapter.notifyDataSetChanged();
						pBar.setVisibility(View.GONE);
						list.setVisibility(View.VISIBLE);
					}
				});

			}
		}
	}

	public void goToPlacesList(int position)
	{
		Action action = actions.get(position);
		Intent intent = new Intent(PlaceActionsActivity.this, LocalsPopupActivity.class);
		intent.putExtra("user", user_id);
		// Passes the whole Action under "actions", whereas goToUsersList passes only its id under
		// the same key.
		intent.putExtra("actions", action);
		// Request code 0 lets TransparentActivity close this popup when the next screen returns
		// RESULT_OK.
		startActivityForResult(intent, 0);
	}

	public void goToUsersList(int position)
	{
		Action action = actions.get(position);
		Intent intent = new Intent(PlaceActionsActivity.this, UserListActivity.class);
		intent.putExtra("options", "actions");
		intent.putExtra("actions", action.getId());
		intent.putExtra("place", String.valueOf(place.getIdLuogoFB()));
		intent.putExtra("user", user_id);
		startActivityForResult(intent, 0);
	}

	/**
	 * The position is not used; the photo grid is filtered only by the user.
	 */
	public void goToPhotoList(int position)
	{
		Intent intent = new Intent(PlaceActionsActivity.this, GridPhotoActivity.class);
		intent.putExtra("options", true);
		intent.putExtra("user", user_id);
		startActivityForResult(intent, 0);
	}

}
