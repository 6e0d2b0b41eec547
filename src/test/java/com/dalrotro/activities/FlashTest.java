/*
 * Checks that the splash screen stores phone details in the preferences, finishes and opens the
 * main screen, and that destroying it takes it off the app's list of open screens.
 */
package com.dalrotro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.dalrotro.AppTestCase;
import com.dalrotro.config.Preferences;

public class FlashTest extends AppTestCase {

	@Test
	public void storesThePhoneAndOpensMain() {
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// A fixed device id lets the test require that the imei preference holds exactly this
		// value; the two SIM values are only checked to be non-empty.
		shadowOf(phone).setDeviceId("861234567890123");
		ActivityController<Flash> screen = Robolectric.buildActivity(Flash.class).setup();
		Flash flash = screen.get();
		assertEquals("861234567890123", Preferences.Get(flash, "imei"));
		assertFalse(Preferences.Get(flash, "simsn").isEmpty());
		assertFalse(Preferences.Get(flash, "simop").isEmpty());
		// The screen finishes some time after setup, so the test waits for that before it reads
		// the next started activity.
		waitFor(flash::isFinishing);
		Intent next = shadowOf(flash).getNextStartedActivity();
		assertEquals("com.dalrotro.activities.Main", next.getAction());
		// a closed screen leaves the app's list of open screens
		screen.pause().stop().destroy();
		assertFalse(Flash.openActivities.contains(flash));
	}
}
