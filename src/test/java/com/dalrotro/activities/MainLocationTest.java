/*
 * Drives Main's location path end to end. Login preferences, a queued address and a last-known
 * network fix are set before Main starts. The test then checks that the fix and its place name
 * reach the preferences, the store's user record and the store log. It also checks that a later
 * location poll registers the coordinates with TcpServers, and that destroying Main removes them
 * again.
 */
package com.dalrotro.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import com.dalrotro.AppTestCase;
import com.dalrotro.config.Preferences;

import stubhost.Phone;
import stubserver.Store;
import stubserver.StubServers;
import stubserver.TcpServers;

/**
 * Main's location work, in a JVM of its own: the map SDK's location manager is one per process and keeps the first
 * test's LocationManager.
 */
@Config(shadows = Phone.Addresses.class)
public class MainLocationTest extends AppTestCase {

	@Test
	public void fixIsSentNamedAndLoggedOnToTheLocationServer() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		Store store = StubServers.state();
		Store.User me = store.addUser("located", "123456", "定位");
		Preferences.Set(app, "account", me.username);
		Preferences.Set(app, "password", me.password);
		Preferences.Set(app, "userid", String.valueOf(me.userid));
		Preferences.Set(app, "nickname", me.nickname);
		Address city = new Address(Locale.CHINA);
		city.setLocality("合肥市");
		city.setSubLocality("蜀山区");
		// The address queued here is what the later cityname and regcityname checks expect,
		// through the Phone.Addresses shadow set in @Config.
		Phone.addresses.add(city);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.85);
		fix.setLongitude(117.25);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

		ActivityController<Main> screen = Robolectric.buildActivity(Main.class, new Intent("com.dalrotro.activities.Main")).setup();
		Main main = screen.get();
		waitFor(() -> "success".equals(Preferences.Get(main, "activeposition")));
		assertEquals("31.85", Preferences.Get(main, "Latitude"));
		assertEquals("合肥市", Preferences.Get(main, "cityname"));
		// regcityname joins locality and sub-locality: 合肥市 followed by 蜀山区 gives 合肥市蜀山区.
		assertEquals("合肥市蜀山区", Preferences.Get(main, "regcityname"));
		// The store is read under its own lock, as every write to it in these tests is made under
		// that lock.
		synchronized (store) {
			assertEquals(31.85, me.lat, 1e-9);
			assertEquals(117.25, me.lon, 1e-9);
			assertEquals("合肥市蜀山区", me.activegeo);
			assertTrue(store.log.stream().anyMatch(l -> l.startsWith("set_app_active") && l.contains("geo=合肥市蜀山区")));
		}
		// the poll before the fix logs on nowhere; the next one, 30 s on, with the fix
		assertNull(TcpServers.locationOf(me.userid));
		// The 40 s deadline leaves 10 s past the 30 s poll interval before the final assert fails.
		long end = System.currentTimeMillis() + 40000;
		while (TcpServers.locationOf(me.userid) == null && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			// Idling the main looper runs the work Main has posted, which sleeping alone would not
			// do.
			ShadowLooper.idleMainLooper();
		}
		assertArrayEquals(new double[] { 31.85, 117.25 }, TcpServers.locationOf(me.userid), 1e-9);
		// closing Main logs off the location server
		screen.pause().stop().destroy();
		waitFor(() -> TcpServers.locationOf(me.userid) == null);
	}
}
