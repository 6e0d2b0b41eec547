// Stand-in for the autonavi APS factory: the client it gives answers from the device's last known
// network fix (android LocationManager), falling back to GPS when that is opened.
package com.autonavi.aps.api;

import android.content.Context;
import android.location.LocationManager;

public class APSFactory {
	public static IAPS getInstance(Context context) {
		return new DeviceAPS((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	}

	private static class DeviceAPS implements IAPS {
		private final LocationManager locationManager;
		private boolean openGps = false;

		DeviceAPS(LocationManager locationManager) {
			this.locationManager = locationManager;
		}

		public void setProductName(String name) {
		}

		public void setLicence(String licence) {
		}

		public void setOpenGps(boolean open) {
			openGps = open;
		}

		public Location getCurrentLocation(android.location.Location hint) {
			android.location.Location fix = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (fix == null && openGps)
				fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (fix == null)
				return null;
			return new Location(fix.getLongitude(), fix.getLatitude(), fix.getAccuracy(), "", "");
		}

		public void onDestroy() {
		}
	}
}
