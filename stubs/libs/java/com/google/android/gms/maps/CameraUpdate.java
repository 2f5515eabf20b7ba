// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.CameraUpdate: a camera move
// (target and zoom) that GoogleMap applies to its camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	private final LatLng target;
	private final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition apply() {
		return new CameraPosition(target, zoom);
	}
}
