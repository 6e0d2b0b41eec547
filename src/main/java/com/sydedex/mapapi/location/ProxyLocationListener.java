/*
 * Wraps one caller's listener: it registers itself with a LocationManagerProxy and hands each
 * callback to the current delegate. Only one delegate is held, so a new request replaces the
 * listener for every provider this object is still registered with, and removeUpdates unregisters
 * all of them and drops the delegate.
 */
package com.sydedex.mapapi.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class ProxyLocationListener implements LocationListener {
	private LocationManagerProxy manager;
	private LocationListener delegate = null;

	public ProxyLocationListener(LocationManagerProxy manager) {
		this.manager = manager;
	}

	public boolean requestUpdates(LocationListener listener, long minTime,
			float minDistance, String provider) {
		boolean result = false;
		// The delegate is replaced even when the provider is rejected; only "lbs" and "gps"
		// register and return true.
		delegate = listener;

		if ("lbs".equals(provider)) {
			manager.requestLocationUpdates(provider, minTime, minDistance, this);
			result = true;
		} else if ("gps".equals(provider)) {
			manager.requestLocationUpdates(provider, minTime, minDistance, this);
			result = true;
		}

		return result;
	}

	public boolean requestAllUpdates(LocationListener listener, long minTime,
			float minDistance) {
		boolean result = false;
		delegate = listener;

		// Registers for each enabled provider that is GPS or network; returns false when neither
		// is enabled.
		for (String provider : manager.getProviders(true)) {
			if (LocationManager.GPS_PROVIDER.equals(provider)
					|| LocationManager.NETWORK_PROVIDER.equals(provider)) {
				manager.requestLocationUpdates(provider, minTime, minDistance,
						this);
				result = true;
			}
		}

		return result;
	}

	public void removeUpdates() {
		if (manager != null) {
			manager.removeUpdates(this);
		}
		// With the delegate cleared, callbacks that still arrive are ignored rather than
		// forwarded.
		delegate = null;
	}

	public void onLocationChanged(Location location) {
		if (delegate != null)
			delegate.onLocationChanged(location);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (delegate != null)
			delegate.onStatusChanged(provider, status, extras);
	}

	public void onProviderEnabled(String provider) {
		if (delegate != null)
			delegate.onProviderEnabled(provider);
	}

	public void onProviderDisabled(String provider) {
		if (delegate != null)
			delegate.onProviderDisabled(provider);
	}
}
