package com.sydedex.mapapi.location;

import android.location.Location;
import android.location.LocationListener;

/**
 * Stores each GPS fix in the owner, where dispatchLocation picks it up.
 */
class GpsLocationListener implements LocationListener {
	final MapLocationManager owner;

	GpsLocationListener(MapLocationManager owner) {
		this.owner = owner;
	}

	public void onLocationChanged(Location location) {
		owner.gpsLocation = location;
	}
}
