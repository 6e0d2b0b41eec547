/*
 * Exercises the login and nickname screens against the stub server. submit opens UserLogin, fills
 * in account and password and taps a button. Each test then waits for the screen to finish or to
 * show a toast, and checks what was written to Preferences and to the stub server's users.
 * useridOf reads those users from the shared stub state while holding its lock, and slide feeds
 * raw touch events to the nickname screen's slider.
 */
package com.dalrotro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.dalrotro.AppTestCase;
import com.dalrotro.config.Preferences;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.views.SliderRelativeLayout;

import stubserver.StubServers;

public class UserLoginTest extends AppTestCase {

	private UserLogin submit(String account, String pwd, int button) {
		// A new activity for every call, started with the action intent rather than a class.
		UserLogin login = Robolectric.buildActivity(UserLogin.class, new Intent("com.dalrotro.activities.UserLogin")).setup().get();
		((EditText) login.findViewById(R.id.textUserName)).setText(account);
		((EditText) login.findViewById(R.id.textUserPwd)).setText(pwd);
		// The click only starts the request; callers wait for its outcome themselves.
		login.findViewById(button).performClick();
		return login;
	}

	@Test
	public void registerThenLogIn() {
		UserLogin reg = submit("singer7", "secret7", R.id.userlogin_btn_reg);
		// The screen finishes only after the server accepted the registration.
		waitFor(reg::isFinishing);
		String userid = Preferences.Get(reg, "userid");
		// The saved userid has to equal the id the stub server gave the account.
		assertEquals(String.valueOf(useridOf("singer7")), userid);
		// a new user has no nickname yet, so the nickname screen comes next
		assertEquals(UserLoginStartWork.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());

		// Clears the saved login, so the login below must write all of it again for the account
		// registered above.
		for (String key : new String[] { "account", "password", "userid", "nickname" })
			Preferences.Set(reg, key, "");
		UserLogin login = submit("singer7", "secret7", R.id.userlogin_btn_login);
		waitFor(login::isFinishing);
		assertEquals("singer7", Preferences.Get(login, "account"));
		assertEquals("secret7", Preferences.Get(login, "password"));
		assertEquals(userid, Preferences.Get(login, "userid"));
	}

	@Test
	public void wrongPasswordSavesNothing() {
		UserLogin login = submit("xiaoming", "wrong-password", R.id.userlogin_btn_login);
		waitFor(() -> login.getString(R.string.error_user_passpwd).equals(lastToast()));
		// A rejected login leaves the screen open and stores no userid.
		assertFalse(login.isFinishing());
		assertEquals("", Preferences.Get(login, "userid"));
	}

	@Test
	public void thirdPartySignInsSaveAUser() {
		int[] buttons = { R.id.userlogin_reg_qq, R.id.userlogin_reg_weibo, R.id.userlogin_reg_renren };
		// prefixes[i] is the account prefix expected for buttons[i].
		String[] prefixes = { "qq_", "weibo_", "renren_" };
		for (int i = 0; i < buttons.length; i++) {
			// Clears the account each round, so the check below sees this round's provider and not
			// the previous one's.
			Preferences.Set(RuntimeEnvironment.getApplication(), "account", "");
			// The third-party buttons are tapped with empty fields, so their flow does not depend
			// on the text boxes.
			UserLogin login = submit("", "", buttons[i]);
			waitFor(login::isFinishing);
			String account = Preferences.Get(login, "account");
			assertTrue(account, account.startsWith(prefixes[i]));
			assertEquals(String.valueOf(useridOf(account)), Preferences.Get(login, "userid"));
			assertFalse(Preferences.Get(login, "nickname").isEmpty());
		}
	}

	@Test
	public void userWithoutNicknameSetsOne() {
		int userid = StubServers.state().addUser("nonick", "secret9", "").userid;
		UserLoginStartWork work = Robolectric.buildActivity(UserLoginStartWork.class).setup().get();
		// Set after setup, so the test relies on the screen reading the userid only once the slide
		// ends.
		Preferences.Set(work, "userid", String.valueOf(userid));
		((EditText) work.findViewById(R.id.textUserName)).setText("新歌手");
		slide((SliderRelativeLayout) work.findViewById(R.id.slider), work.findViewById(R.id.thumb));
		waitFor(work::isFinishing);
		assertEquals("新歌手", Preferences.Get(work, "nickname"));
		// The nickname has to reach the server record too, not only the local preferences.
		assertEquals("新歌手", StubServers.state().users.get(userid).nickname);
	}

	private static int useridOf(String account) {
		// Locks the shared state object while its user map is streamed.
		synchronized (StubServers.state()) {
			// get() throws NoSuchElementException when no user has the account, which fails the
			// test.
			return StubServers.state().users.values().stream().filter(u -> u.username.equals(account)).findFirst().get().userid;
		}
	}

	/** Drags the slider's thumb across the screen, as a finger does. */
	private static void slide(SliderRelativeLayout slider, View thumb) {
		// Centre of the thumb in its parent's coordinates; for example, left 10 and width 80 give
		// x = 50.
		float x = thumb.getLeft() + thumb.getWidth() / 2f, y = thumb.getTop() + thumb.getHeight() / 2f;
		// Adding the full screen width carries the drag past the slider's end, whatever the
		// slider's size.
		float end = x + slider.getResources().getDisplayMetrics().widthPixels;
		long t = SystemClock.uptimeMillis();
		// DOWN, MOVE, UP share the same down time t, 10 ms apart, as one gesture.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, end, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, end, y, 0));
	}
}
