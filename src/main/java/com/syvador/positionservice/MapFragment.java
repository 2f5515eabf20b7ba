package com.syvador.positionservice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syvador.bean.Local;
import com.syvador.bean.LocalList;
import com.syvador.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * A map with one marker per place that has coordinates. The places
 * ("places", a LocalList) and "is_my_profile" come from the host activity's intent, which the host
 * fills before adding the fragment; "updatePosition" from the arguments moves the camera onto the
 * places.
 */
public class MapFragment extends Fragment {

	static final float ZOOM = 13;

	private MapView mapView;
	private ProgressBar pBar;

	public void setProgressBar(ProgressBar pBar) {
		this.pBar = pBar;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mapView = new MapView(getActivity());
		mapView.onCreate(savedInstanceState);

		getMap().setMyLocationEnabled(getActivity().getIntent().getBooleanExtra("is_my_profile", false));

		LocalList places = (LocalList) getActivity().getIntent().getSerializableExtra("places");
		if (places != null && places.getLocalList() != null)
			new AddMarkersTask(places.getLocalList()).executeAsyncTask();
		return mapView;
	}

	public GoogleMap getMap() {
		return mapView != null ? mapView.getMap() : null;
	}

	/**
	 * The place's position, or null when its latitude or longitude is missing or is not a number.
	 */
	static LatLng getLatLng(Local local) {
		if (local == null || local.getLatitude() == null || local.getLongitude() == null)
			return null;
		try {
			return new LatLng(Double.parseDouble(local.getLatitude().trim()),
					Double.parseDouble(local.getLongitude().trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mapView != null)
			mapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * Reads the coordinates in the background and puts the markers on the map, with the progress
	 * bar shown meanwhile.
	 */
	private class AddMarkersTask extends MyAsyncTask<Void, Void, Void> {
		private List<Local> places;
		private List<Local> placed;
		private List<LatLng> positions;

		AddMarkersTask(List<Local> places) {
			this.places = places;
		}

		@Override
		protected void onPreExecute() {
			if (pBar != null)
				pBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			placed = new ArrayList<Local>();
			positions = new ArrayList<LatLng>();
			for (Local local : places) {
				LatLng position = getLatLng(local);
				if (position != null) {
					placed.add(local);
					positions.add(position);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (pBar != null)
				pBar.setVisibility(View.GONE);
			// The fragment may have been removed meanwhile.
			if (!isAdded())
				return;
			GoogleMap map = getMap();
			for (int i = 0; i < placed.size(); i++) {
				Local local = placed.get(i);
				map.addMarker(new MarkerOptions()
						.position(positions.get(i)).title(local.getName())
						.snippet(local.getCity()));
			}
			if (!positions.isEmpty() && getArguments() != null
					&& getArguments().getBoolean("updatePosition"))
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(positions.get(0), ZOOM));
		}
	}
}
