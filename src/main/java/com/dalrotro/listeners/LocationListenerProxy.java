package com.dalrotro.listeners;

import android.location.LocationListener;

import com.sydedex.mapapi.location.LocationManagerProxy;
import com.sydedex.mapapi.location.ProxyLocationListener;

/**
 * Passes fixes from the enabled GPS and network providers of a LocationManagerProxy to one
 * listener.
 */
public class LocationListenerProxy extends ProxyLocationListener {

	public LocationListenerProxy(LocationManagerProxy manager) {
		super(manager);
	}

	public boolean startListening(LocationListener listener, long minTime,
			float minDistance) {
		// Both providers share the same listener, minTime and minDistance. The result of
		// requestAllUpdates is returned unchanged.
		return requestAllUpdates(listener, minTime, minDistance);
	}

	public void stopListening() {
		removeUpdates();
	}
}
