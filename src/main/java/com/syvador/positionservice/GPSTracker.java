package com.syvador.positionservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.syvador.R;

/**
 * The device location, read through LocationManager from the GPS and network providers. One
 * instance is shared by the whole app (iPlaceApplication). Its methods may be called from any
 * thread.
 */
public class GPSTracker implements LocationListener {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager locationManager;
	private volatile Location location;

	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Takes the newest last known location of the enabled providers and asks each of them for a
	 * fresh one, delivered on the main thread. With no provider enabled, or none that knows a
	 * location yet, there is no location and canGetLocation() is false.
	 */
	public void localize(Activity activity) {
		Location newest = null;
		for (String provider : PROVIDERS) {
			if (locationManager.isProviderEnabled(provider)) {
				locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (newest == null || last.getTime() > newest.getTime())) {
					newest = last;
				}
			}
		}
		location = newest;
	}

	/**
	 * @return the location found by the last localize (or a fresher one delivered since), null
	 *         when there is none
	 */
	public Location getLocation() {
		return location;
	}

	public boolean canGetLocation() {
		return location != null;
	}

	/**
	 * Asks the user to turn on location in the system settings. Shown on the UI thread, so it can
	 * be called from a background thread.
	 */
	public void showSettingsAlert(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle(R.string.warning)
						.setMessage(R.string.gps_settings)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
		});
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
