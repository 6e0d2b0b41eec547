/*
 * Keeps one shared location service that polls on a worker thread and reports fixes to registered
 * listeners through a handler. Callers add or remove requests by message, so the request list
 * changes on the handler's thread under the list's lock, while run(), executed on another thread,
 * loops over it. For a GPS request with GPS enabled it registers platform GPS updates and reports
 * the GPS fix once more than three satellites have signal; otherwise, and for other providers, it
 * asks the APS client. New fixes are cached, saved and posted back as messages, so listeners are
 * called on the handler's thread.
 */
package com.sydedex.mapapi.location;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.autonavi.aps.api.APSFactory;
import com.autonavi.aps.api.IAPS;
import com.sydedex.mapapi.core.CoreUtil;
import com.sydedex.mapapi.core.GeoPoint;

import java.util.ArrayList;
import java.util.Iterator;

public class MapLocationManager implements Runnable {
	/**
	 * Shared instance; getInstance creates it and stop clears it, so the next getInstance builds a
	 * new one.
	 */
	private static MapLocationManager instance = null;
	private Context context = null;
	LocationManager locationManager;
	private IAPS apsClient = null;
	private LocationHandler handler = null;
	/**
	 * Checked by the worker loop once per pass; volatile so a stop() call from another thread is
	 * seen without locking.
	 */
	private volatile boolean running = true;
	/**
	 * Set by run() to its own thread so stop() can interrupt its wait and join it; stays null if
	 * run() never started.
	 */
	private Thread workerThread = null;
	private static int MSG_LOCATION_CHANGED = 100;
	private static int MSG_GPS_REQUEST = 101;
	private static int MSG_ADD_REQUEST = 102;
	private static int MSG_REMOVE_REQUEST = 103;
	private ArrayList<LocationRequest> requests = null;
	/**
	 * Most recent reported fix from either source; a new fix is reported only when it does not
	 * equal this.
	 */
	private Location lastLocation = null;
	/**
	 * GPS fix that dispatchLocation reports; while it is null, every GPS-side report is skipped.
	 */
	Location gpsLocation = null;

	/**
	 * Satellite counts for the current GPS registration; replaced by a zeroed one each time the
	 * worker posts a GPS request.
	 */
	private GpsState gpsState = null;

	/**
	 * Pause in milliseconds after each non-GPS-fix pass of a request; the GPS-fix branch waits 200
	 * ms instead.
	 */
	private long loopInterval = 800L;

	/**
	 * Set on the handler thread once GPS updates are registered and cleared when a gps request is
	 * removed; the worker reads it to decide whether to post a registration.
	 */
	private boolean gpsRequested = false;
	private LocationListener gpsLocationListener = new GpsLocationListener(this);

	private GpsStatus.Listener gpsStatusListener = new GpsStatusForwarder(this);

	private MapLocationManager(Context context, LocationManager locationManager) {
		this.context = context;
		this.locationManager = locationManager;
		// The no-argument Handler binds to the Looper of the thread creating the instance, so that
		// thread must have one, and messages and listener callbacks run there.
		this.handler = new LocationHandler();
		this.requests = new ArrayList<LocationRequest>();
		// Any failure while setting up the APS client is swallowed; if apsClient stays null, each
		// later APS query fails inside its try and yields no fix.
		try {
			this.apsClient = APSFactory.getInstance(context
					.getApplicationContext());
			this.apsClient.setProductName("sydedex_api");

			this.apsClient.setLicence(CoreUtil.getLicence());
			this.apsClient.setOpenGps(true);
		} catch (Exception e) {
		}
	}

	/**
	 * The arguments count only on the first call; later calls return the existing instance and
	 * ignore them.
	 */
	public static synchronized MapLocationManager getInstance(Context context,
			LocationManager locationManager) {
		if (instance == null) {
			instance = new MapLocationManager(context, locationManager);
		}
		return instance;
	}

	/**
	 * Stops and joins the worker before unregistering GPS callbacks and clearing messages and
	 * requests, so the worker posts nothing once cleanup begins.
	 */
	public void stop() {
		running = false;
		if (workerThread != null) {
			// Interrupting ends the current wait early; since run() re-sets the flag, later waits
			// in the same pass also end at once and the loop soon reaches its running check.
			workerThread.interrupt();
			try {
				workerThread.join();
			} catch (InterruptedException e) {
			}
		}

		if (locationManager != null) {
			locationManager.removeUpdates(gpsLocationListener);
			locationManager.removeGpsStatusListener(gpsStatusListener);
		}

		if (handler != null) {
			handler.removeMessages(MSG_LOCATION_CHANGED);
			handler.removeMessages(MSG_GPS_REQUEST);
		}

		if (requests != null) {
			requests.clear();
		}

		if (apsClient != null)
			try {
				apsClient.onDestroy();
			} catch (Exception e) {
			}
		// After stop this object is no longer usable, since handler is null; callers must fetch a
		// new instance through getInstance.
		apsClient = null;
		instance = null;
		lastLocation = null;
		handler = null;
		gpsState = null;
	}

	/**
	 * The request is added later on the handler thread, so it takes effect only once the message
	 * is handled; a duplicate of an existing request is dropped there.
	 */
	public void addRequest(String provider, long minTime, float minDistance,
			LocationListener listener) {
		LocationRequest request = new LocationRequest(provider, minTime,
				minDistance, listener);

		Message msg = handler.obtainMessage();

		msg.what = MSG_ADD_REQUEST;
		msg.obj = request;

		handler.sendMessage(msg);
	}

	/**
	 * Removal is also deferred to the handler thread and drops every request with this listener,
	 * whatever its provider.
	 */
	public void removeRequest(LocationListener listener) {
		Message msg = handler.obtainMessage();

		msg.what = MSG_REMOVE_REQUEST;
		msg.obj = listener;
		handler.sendMessage(msg);
	}

	/**
	 * Falls back to the fix CoreUtil saved at the last report, so a value can be returned before
	 * any fix in this run.
	 */
	public Location getLastLocation() {
		if (lastLocation != null)
			return lastLocation;
		return CoreUtil.loadLocation(context);
	}

	/**
	 * Loops until stop() clears running, visiting each request once per pass while holding the
	 * list's lock except during waits.
	 */
	public void run() {
		while (running) {
			this.workerThread = Thread.currentThread();
			synchronized (requests) {
				for (int i = 0; i < requests.size(); i++) {
					LocationRequest request = requests.get(i);
					if (request != null) {
						// Provider names are compared literally: "gps" takes the GPS path, any
						// other string is served by APS with the forced minimum interval.
						if (request.provider.equals("gps")) {
							if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

								// Until the handler sets gpsRequested, each pass posts another GPS
								// request and replaces gpsState with a zeroed one; the handler's
								// remove-then-register keeps one platform registration.
								if (!gpsRequested) {

									if (gpsState != null) {
										gpsState = null;
									}
									gpsState = new GpsState();

									Message msg = handler.obtainMessage();
									msg.what = MSG_GPS_REQUEST;
									msg.obj = request;
									handler.sendMessage(msg);
								}
								
								// with more than three satellites in use, report the GPS fix
								if((gpsState == null) || (gpsState != null && gpsState.usedSatellites <= 3))
									queryLbsLocation(request, false);
								else{
									// Example: after a status event where 5 satellites show
									// signal, usedSatellites is 5, so the GPS fix is dispatched
									// instead of an APS query.
									this.dispatchLocation(request);
									try {
										requests.wait(200);
									} catch (Exception e) {
										Thread.currentThread().interrupt();
									}
									
									// Skips the loopInterval wait below, so this request is paced
									// at 200 ms per pass rather than 800 ms.
									continue;
								}
								
							} else {
								queryLbsLocation(request, false);
							}
						} else {
							queryLbsLocation(request, true);
						}
						try {
							// waits with the list let go, so the handler can change it meanwhile
							requests.wait(this.loopInterval);
						} catch (Exception e) {
							Thread.currentThread().interrupt();
						}
					}

				}
			}
		}
	}

	/**
	 * Reports the latest GPS fix once minTime has passed since the request's last report, or at
	 * once if the last attempt failed.
	 */
	private void dispatchLocation(LocationRequest request) {
		if (this.gpsLocation == null) {
			return;
		}
		long current = SystemClock.elapsedRealtime();

		if (request == null)
			return;

		// Example: minTime 1000, lastFixTime 5000 and current 5600 give 600 < 1000, so nothing is
		// sent unless needsUpdate is still true from a failure.
		if (current - request.lastFixTime >= request.minTime) {
			request.needsUpdate = true;
		}
		if (request.needsUpdate) {
			GeoPoint geoPoint = null;
			try {
				geoPoint = new GeoPoint(gpsLocation.getLatitude(),
						gpsLocation.getLongitude(), context,
						CoreUtil.getGeoPointConfig());
			} catch (Exception e) {
				// A failed conversion keeps needsUpdate true and lastFixTime unchanged, so the
				// next pass retries regardless of minTime.
				request.needsUpdate = true;
				geoPoint = null;
			}
			if (geoPoint != null) {
				request.needsUpdate = false;
				request.lastFixTime = current;
				// Copies the GPS fix to keep its other fields, then replaces the coordinates with
				// the GeoPoint's converted values.
				Location location = new Location(gpsLocation);
				location.setLatitude(CoreUtil.fromE6(geoPoint.getLatitudeE6()));
				location.setLongitude(CoreUtil.fromE6(geoPoint.getLongitudeE6()));
				// Only a fix not equal to lastLocation is cached, attached to the request, sent to
				// the handler and saved for getLastLocation.
				if (!location.equals(lastLocation)) {
					Message msg = handler.obtainMessage();
					lastLocation = location;
					request.location = location;
					msg.what = MSG_LOCATION_CHANGED;
					msg.obj = request;
					handler.sendMessage(msg);
					CoreUtil.saveLocation(context, location);
				}

			}

		}

	}

	/**
	 * Same throttle as dispatchLocation, but the fix comes from an APS query and is converted by
	 * toAndroidLocation.
	 */
	private void queryLbsLocation(LocationRequest request, boolean forced) {
		com.autonavi.aps.api.Location apsLocation = null;
		// Example: minTime 500 becomes 2000 while 5000 is kept; the raised value stays on the
		// request for later passes.
		if (forced)
			request.minTime = request.minTime < 2000L ? 2000L : request.minTime;
		long current = SystemClock.elapsedRealtime();
		if (request == null)
			return;

		if (current - request.lastFixTime >= request.minTime) {
			request.needsUpdate = true;
		}

		if (request.needsUpdate) {
			Message msg = handler.obtainMessage();
			try {
				// Any exception, including one from a null apsClient, counts as a failed query:
				// needsUpdate stays true so the next pass retries.
				apsLocation = this.apsClient.getCurrentLocation(null);
			} catch (Exception ex) {
				apsLocation = null;
				request.needsUpdate = true;
			}

			if (null != apsLocation) {
				request.needsUpdate = false;
				request.lastFixTime = current;
				Location location = toAndroidLocation(apsLocation);
				if (!location.equals(this.lastLocation)) {
					lastLocation = location;
					request.location = location;
					msg.what = MSG_LOCATION_CHANGED;
					msg.obj = request;
					handler.sendMessage(msg);
					CoreUtil.saveLocation(context, location);
				}
			}
		}

	}

	/**
	 * Ceny becomes latitude and Cenx longitude, the radius becomes accuracy, and city code and
	 * description go into extras under the provider name "lbs".
	 */
	private Location toAndroidLocation(
			com.autonavi.aps.api.Location apsLocation) {
		Location location = new Location("");
		location.setProvider("lbs");

		location.setLatitude(apsLocation.getCeny());
		location.setLongitude(apsLocation.getCenx());

		location.setAccuracy((float) apsLocation.getRadius());

		Bundle locbundle = new Bundle();
		locbundle.putString("citycode", apsLocation.getCitycode());
		locbundle.putString("desc", apsLocation.getDesc());
		location.setExtras(locbundle);
		return location;
	}

	/**
	 * Recounts satellites on satellite status events and ignores other events; a null status or
	 * null gpsState leaves the counts unchanged.
	 */
	void handleGpsStatus(int eventId, GpsStatus status) {
		if (status == null) {
			return;
		}
		switch (eventId) {
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			Iterable<GpsSatellite> gpsSatellites = status.getSatellites();
			if (gpsSatellites != null) {
				if (gpsState != null) {
					Iterator<GpsSatellite> gpsIterator = gpsSatellites
							.iterator();
					
					int used = 0;
					gpsState.visibleSatellites = 0;
					gpsState.usedSatellites = 0;
					
					while (gpsIterator.hasNext()) {				
						GpsSatellite gpsSatellite = gpsIterator.next();
						gpsState.visibleSatellites++;
						// A satellite with SNR above zero counts as used; usedSatellites is
						// rewritten at each step, not only at the end.
						if (gpsSatellite.getSnr() > 0) {
							used++;
						}
						gpsState.usedSatellites = used;

						// Caps counting at 12: with 15 satellites reported, visibleSatellites ends
						// at 12 and the last three are never checked.
						if (gpsState.visibleSatellites == 12)
							break;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * handleGpsStatus writes the two satellite counts, and the worker reads usedSatellites to
	 * choose between the GPS fix and APS.
	 */
	public static class GpsState {
		public long startTime;
		public long timeout;
		public long usedSatellites;
		public long visibleSatellites;
		public float accuracy;
		public char statusFlag;
		public char unitFlag;
		public char modeFlag;

		public float speed;
		public float bearing;
		public float altitude;

		public GpsState() {
			this.startTime = 0L;
			this.timeout = 0L;
			this.usedSatellites = 0L;
			this.visibleSatellites = 0L;
			this.accuracy = 0.0F;

			this.statusFlag = 'M';
			this.unitFlag = 'V';
			this.modeFlag = '\001';

			this.speed = 0.0F;
			this.bearing = 0.0F;
			this.altitude = 0.0F;
		}
	}

	/**
	 * Runs every list change and GPS registration on the handler's thread, and calls listeners
	 * there.
	 */
	class LocationHandler extends Handler {
		LocationHandler() {
		}

		public void handleMessage(Message msg) {
			if (msg.what == MSG_LOCATION_CHANGED) {
				int size = requests.size();
				for (int i = 0; i < size; i++) {
					LocationRequest request = requests.get(i);
					// msg.obj is the list entry itself, so equals matches it by identity; the
					// listener gets request.location as it is when handled, which a later worker
					// update may have replaced.
					if (((LocationRequest) msg.obj).equals(request)) {
						request.listener
								.onLocationChanged(((LocationRequest) msg.obj).location);
					}
				}
			} else if (msg.what == MSG_GPS_REQUEST) {
				LocationRequest request = null;
				if (locationManager != null) {
					// Removing first keeps a single registration when this message arrives more
					// than once; updates use this request's minTime and minDistance.
					locationManager.removeUpdates(gpsLocationListener);
					locationManager.removeGpsStatusListener(gpsStatusListener);

					request = (LocationRequest) msg.obj;
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, request.minTime,
							request.minDistance, gpsLocationListener);

					locationManager.addGpsStatusListener(gpsStatusListener);
					gpsRequested = true;
				}
			} else if (msg.what == MSG_ADD_REQUEST) {
				LocationRequest request = (LocationRequest) msg.obj;
				// The worker reads the list under its lock, so it changes only under it too.
				synchronized (requests) {
					// A duplicate is the same listener with the same provider, time and distance;
					// equals also compares the state that polling changes.
					boolean registered = false;
					// Example: a second gps request with the same listener, 1000 ms and 0 m is
					// dropped, while the same listener with 2000 ms is added as a separate
					// request.
					for (LocationRequest r : requests)
						registered |= r.listener.equals(request.listener) && r.provider.equals(request.provider)
								&& r.minTime == request.minTime && r.minDistance == request.minDistance;
					if (!registered) {
						requests.add(request);
					}
				}
			} else if (msg.what == MSG_REMOVE_REQUEST) {
				LocationListener listener = (LocationListener) msg.obj;
				synchronized (requests) {
					Iterator<LocationRequest> iterator = requests.iterator();

					while (iterator.hasNext()) {
						LocationRequest request = iterator.next();
						if (listener.equals(request.listener)) {
							// Removing a gps request clears gpsRequested and unregisters the GPS
							// callbacks, so a later gps request registers again.
							if (request.provider.equals("gps")) {
								gpsRequested = false;
								if (locationManager != null) {
									locationManager
											.removeUpdates(gpsLocationListener);
									locationManager
											.removeGpsStatusListener(gpsStatusListener);
								}
							}
							iterator.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * Per-listener polling record; lastFixTime and needsUpdate throttle it, and location holds the
	 * last fix sent for it.
	 */
	public static class LocationRequest {
		public String provider;
		public long minTime;
		public float minDistance;
		public long lastFixTime;
		public boolean needsUpdate = true;
		public LocationListener listener;
		public Location location = null;

		public LocationRequest(String provider, long minTime,
				float minDistance, LocationListener listener) {
			this.provider = provider;
			this.minTime = minTime;
			this.minDistance = minDistance;
			this.listener = listener;
		}

		/**
		 * Hash and equality include lastFixTime, needsUpdate and location, which polling changes,
		 * so a request's hash shifts while it is polled and it should not serve as a hash key
		 * then.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (needsUpdate ? 1231 : 1237);
			result = prime * result
					+ (int) (lastFixTime ^ (lastFixTime >>> 32));
			result = prime * result
					+ ((listener == null) ? 0 : listener.hashCode());
			result = prime * result
					+ ((location == null) ? 0 : location.hashCode());
			result = prime * result + Float.floatToIntBits(minDistance);
			result = prime * result + (int) (minTime ^ (minTime >>> 32));
			result = prime * result
					+ ((provider == null) ? 0 : provider.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LocationRequest other = (LocationRequest) obj;
			if (needsUpdate != other.needsUpdate)
				return false;
			if (lastFixTime != other.lastFixTime)
				return false;
			if (listener == null) {
				if (other.listener != null)
					return false;
			} else if (!listener.equals(other.listener))
				return false;
			if (location == null) {
				if (other.location != null)
					return false;
			} else if (!location.equals(other.location))
				return false;
			if (Float.floatToIntBits(minDistance) != Float
					.floatToIntBits(other.minDistance))
				return false;
			if (minTime != other.minTime)
				return false;
			if (provider == null) {
				if (other.provider != null)
					return false;
			} else if (!provider.equals(other.provider))
				return false;
			return true;
		}

	}
}
