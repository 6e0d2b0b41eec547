// Stand-in for the autonavi APS network-location client interface.
package com.autonavi.aps.api;

public interface IAPS {
	void setProductName(String name);

	void setLicence(String licence);

	void setOpenGps(boolean open);

	/**
	 * The current cell/Wi-Fi fix, or null when there is none; hint may be null.
	 */
	Location getCurrentLocation(android.location.Location hint);

	void onDestroy();
}
