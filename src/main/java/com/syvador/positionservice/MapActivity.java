/*
 * The activity hosts a MapFragment in map_layout with the "updatePosition" argument set, so the
 * fragment centres on the first place it can put a marker on, and hands it the red-tinted progress
 * bar to show while markers are added. The options menu has three items, and each one acts only
 * while lock is false and the map exists. The navigator item lists the intent's places that have
 * coordinates and opens a google.navigation view intent for the chosen one. The position item
 * re-reads the shared GPSTracker and animates the camera there, or asks for the location settings
 * when no location is known.
 */
package com.syvador.positionservice;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.syvador.BaseActivity;
import com.syvador.R;
import com.syvador.bean.Local;
import com.syvador.bean.LocalList;
import com.syvador.iPlaceApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the places of the "places" extra on a MapFragment, titled with the "actions" extra. The
 * menu starts the navigator to one of them, switches the map type and moves the map back to the
 * device's position.
 */
public class MapActivity extends BaseActivity {

	/**
	 * The app-wide tracker taken from iPlaceApplication, shared with every other user of it.
	 */
	private GPSTracker gps;
	/**
	 * Either found again in the fragment manager or created in onCreate; its getMap() stays null
	 * until the fragment has built its view.
	 */
	private MapFragment map;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_layout);
		setDrawerLayout();
		setTitle(getIntent().getStringExtra("actions"));
		gps = ((iPlaceApplication) getApplication()).getGps();

		ProgressBar pBar = (ProgressBar) findViewById(R.id.pBar1);
		pBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

		// After a recreation the fragment manager already holds the map.
		map = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_layout);
		if (map == null) {
			// Only a fragment created here gets the progress bar; a restored one has none set by
			// this method, and AddMarkersTask then skips the bar.
			Bundle b = new Bundle();
			b.putBoolean("updatePosition", true);
			map = new MapFragment();
			map.setArguments(b);
			map.setProgressBar(pBar);
			// The commit runs later, so right after onCreate map.getMap() can still be null, which
			// is the case onOptionsItemSelected checks for.
			getSupportFragmentManager().beginTransaction().add(R.id.map_layout, map).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the navigator is always in the action bar; the other two items move to the overflow
		// when there is no room.
		menu.add(Menu.NONE, MENU.NAVIGATOR, Menu.NONE, R.string.navigator)
				.setIcon(R.drawable.ic_menu_goto)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, MENU.MAP_TYPE, Menu.NONE, R.string.map_type)
				.setIcon(R.drawable.ic_menu_mapmode)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU.BACK_POSITION, Menu.NONE, R.string.my_position)
				.setIcon(R.drawable.ic_menu_mylocation)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button toggles lock. The menu items work only while lock is false.
		if (item.getItemId() == android.R.id.home)
			lock = !lock;

		// Null until the fragment's MapView exists, and in that case no menu item has any effect.
		GoogleMap googleMap = map.getMap();
		if (!lock && googleMap != null) {
			switch (item.getItemId()) {
			case MENU.NAVIGATOR:
				showNavigatorDialog();
				break;
			case MENU.MAP_TYPE:
				// NORMAL becomes HYBRID, and any other type goes back to NORMAL.
				googleMap.setMapType(googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL ? GoogleMap.MAP_TYPE_HYBRID
						: GoogleMap.MAP_TYPE_NORMAL);
				break;
			case MENU.BACK_POSITION:
				// localize() sets the newest last known fix at once and only requests fresh single
				// updates, so getLocation() right after returns that last known fix, not a new
				// one.
				gps.localize(this);
				Location location = gps.getLocation();
				if (location != null)
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
							location.getLongitude()), MapFragment.ZOOM));
				else
					gps.showSettingsAlert(this);
				break;
			default:
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lists the places that have coordinates; the chosen one is handed to the navigator.
	 */
	private void showNavigatorDialog() {
		// places and names are filled in step, so the dialog's index `which` picks the matching
		// place.
		final List<Local> places = new ArrayList<Local>();
		List<String> names = new ArrayList<String>();
		// The places are read from the intent again each time, so the list is rebuilt on every
		// open.
		LocalList localList = (LocalList) getIntent().getSerializableExtra("places");
		if (localList != null && localList.getLocalList() != null) {
			for (Local local : localList.getLocalList()) {
				// The same rule as the markers: places without parseable coordinates can't be
				// chosen.
				if (MapFragment.getLatLng(local) != null) {
					places.add(local);
					names.add(local.getName());
				}
			}
		}

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.go_to_local))
				.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, android.R.id.text1, names),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Cannot be null here, since places holds only entries that passed
								// getLatLng.
								startNavigator(MapFragment.getLatLng(places.get(which)));
							}
						}).show();
	}

	private void startNavigator(LatLng position) {
		// For example, latitude 45.5 and longitude 9.2 give the URI
		// "google.navigation:q=45.5,9.2".
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + position.latitude + ","
				+ position.longitude));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.app_not_available), Toast.LENGTH_SHORT).show();
		}
	}
}
