/*
 * Passes each GPS status event on to the owning MapLocationManager, with a fresh status snapshot
 * read from its location manager.
 */
package com.sydedex.mapapi.location;

import android.location.GpsStatus;

class GpsStatusForwarder implements GpsStatus.Listener {
	final MapLocationManager owner;

	GpsStatusForwarder(MapLocationManager owner) {
		this.owner = owner;
	}

	public void onGpsStatusChanged(int eventId) {
		GpsStatus status = owner.locationManager.getGpsStatus(null);
		owner.handleGpsStatus(eventId, status);
	}
}
