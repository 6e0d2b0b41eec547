// Stand-in for parts of the phone that Robolectric's SDK 35 shadows give otherwise than a device gives an app of the
// manifest's targetSdkVersion (17): its LocationManager refuses the GpsStatus listener calls from SDK 31 on whatever
// the app targets (a device refuses them only to apps targeting 31+); its Geocoder answers only per instance; its
// BitmapFactory.decodeResource throws where a device's returns null (a null Resources). GpsStatusListeners is
// registered in robolectric.properties, the others by a test's @Config.
package stubhost;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLocationManager;

public class Phone {

	/** Keeps GpsStatus listeners; the host reports no satellite status, so none is called. */
	@Implements(LocationManager.class)
	public static class GpsStatusListeners extends ShadowLocationManager {
		private final List<GpsStatus.Listener> listeners = new ArrayList<>();

		@Implementation
		@Override
		protected synchronized boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return listeners.add(listener);
		}

		@Implementation
		@Override
		protected synchronized void removeGpsStatusListener(GpsStatus.Listener listener) {
			listeners.remove(listener);
		}
	}

	/** The addresses the phone's geocoding service names for any position; set by a test. */
	public static final List<Address> addresses = new ArrayList<>();

	/** Geocoder answering from {@link #addresses} for every instance. */
	@Implements(Geocoder.class)
	public static class Addresses {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
		}
	}

	/** decodeResource gives null for what it cannot open, as a device's does. */
	@Implements(BitmapFactory.class)
	public static class Bitmaps extends ShadowBitmapFactory {
		@Implementation
		protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
			return res == null ? null : ShadowBitmapFactory.decodeResource(res, id, options);
		}
	}
}
