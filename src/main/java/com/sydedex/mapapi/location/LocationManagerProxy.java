package com.sydedex.mapapi.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide facade: "lbs" and "gps" requests go to the MapLocationManager engine, any other
 * provider straight to Android's LocationManager.
 */
public class LocationManagerProxy {
	private static LocationManagerProxy instance = null;
	private Context context;
	private LocationManager locationManager;
	private MapLocationManager mapLocationManager;
	private Thread engineThread = null;
	private Set<LocationListener> engineListeners = new HashSet<LocationListener>();

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext();
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// The engine's handler is made here, so the first getInstance must run on a Looper thread.
		mapLocationManager = MapLocationManager.getInstance(this.context,
				locationManager);
	}

	/**
	 * key is the map service key; the engine needs none.
	 */
	public static synchronized LocationManagerProxy getInstance(Context context,
			String key) {
		if (instance == null)
			instance = new LocationManagerProxy(context);
		return instance;
	}

	/**
	 * May be called from any thread: Android's callbacks come on the main looper.
	 */
	public synchronized void requestLocationUpdates(String provider, long minTime,
			float minDistance, LocationListener listener) {
		if ("lbs".equals(provider) || "gps".equals(provider)) {
			// The engine polls without pause while it has no request, so its thread runs only
			// while it has listeners.
			if (engineThread == null) {
				engineThread = new Thread(mapLocationManager);
				engineThread.setDaemon(true);
				engineThread.start();
			}
			engineListeners.add(listener);
			mapLocationManager.addRequest(provider, minTime, minDistance, listener);
		} else {
			locationManager.requestLocationUpdates(provider, minTime, minDistance,
					listener, Looper.getMainLooper());
		}
	}

	public List<String> getProviders(boolean enabledOnly) {
		return locationManager.getProviders(enabledOnly);
	}

	/**
	 * Removing the engine's last listener stops it and makes a fresh one, which needs a Looper
	 * thread.
	 */
	public synchronized void removeUpdates(LocationListener listener) {
		locationManager.removeUpdates(listener);
		if (engineListeners.remove(listener)) {
			mapLocationManager.removeRequest(listener);
			if (engineListeners.isEmpty()) {
				mapLocationManager.stop();
				engineThread = null;
				mapLocationManager = MapLocationManager.getInstance(context,
						locationManager);
			}
		}
	}
}
