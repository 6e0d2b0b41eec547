/*
 * Robolectric tests of Main, started with or without saved login preferences, checking which
 * screen or dialog each menu, avatar, polled message and key leads to. Helpers log in a new store
 * user, start Main through its action intent, wait for adapters to fill, dispatch raw touches and
 * read the next started intent. Robolectric hands that intent out once, so each check consumes
 * exactly the intent of the action before it. Invitations are found among views added straight to
 * the window manager, and dialogs through ShadowDialog's latest dialog.
 */
package com.dalrotro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Permission;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import com.dalrotro.AppTestCase;
import com.dalrotro.config.NetConfig;
import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.util.StorageUitl;
import com.dalrotro.views.AppInfoView;
import com.dalrotro.views.MessageCenterView;

import stubserver.Store;
import stubserver.StubServers;
import stubserver.TcpServers;

public class MainTest extends AppTestCase {

	private final Application app = RuntimeEnvironment.getApplication();
	private Store store;

	@Before
	public void serverState() {
		// Each test takes the store before it runs; its users, messages and settings are what the
		// assertions compare Main's screens against.
		store = StubServers.state();
	}

	private Store.User logIn(String nickname) {
		// The nanoTime suffix keeps account names distinct across calls, while nicknames may
		// repeat.
		Store.User u = store.addUser("main" + System.nanoTime(), "123456", nickname);
		Preferences.Set(app, "account", u.username);
		Preferences.Set(app, "password", u.password);
		Preferences.Set(app, "userid", String.valueOf(u.userid));
		Preferences.Set(app, "nickname", nickname);
		return u;
	}

	private static Main start() {
		// setup() takes the activity through create, start, resume and visible, so the screen is
		// live when returned.
		return Robolectric.buildActivity(Main.class, new Intent("com.dalrotro.activities.Main")).setup().get();
	}

	private static AdapterView<?> filled(Main main, int id) {
		AdapterView<?> list = main.findViewById(id);
		// Waits until an adapter with at least one item is set, as the feed fills only after the
		// screen is up.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	private static void touch(View v, int action) {
		// Down time and event time are the same instant, at point (1, 1) with no meta state; the
		// views under test react to the raw action, not to a click.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	private static Intent started(Main main) {
		return shadowOf(main).getNextStartedActivity();
	}

	/** The screen the next started intent names: its class, or its action. */
	private static String opened(Main main) {
		Intent i = started(main);
		// Explicit intents are compared by class name, implicit ones by their action, as LOGIN,
		// CITYMAP and KTVROOM are.
		return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
	}

	private static final String LOGIN = "com.dalrotro.activities.UserLogin", CITYMAP = "com.dalrotro.activities.CityMap",
			KTVROOM = "com.dalrotro.activities.KTV";

	private void send(Store.User from, Store.User to, int msgtype) {
		Store.Message m = new Store.Message();
		m.senderid = from.userid;
		m.receiverid = to.userid;
		m.msgtype = msgtype;
		m.message = "来唱歌吧";
		m.geo = "";
		m.buildtime = System.currentTimeMillis() / 1000;
		synchronized (store) {
			store.messages.add(m);
		}
	}

	private static List<View> overlays() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// Overlays added straight to the window manager are not dialogs, so they are listed
		// through the window manager's shadow.
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	private static View invite(String inviter) {
		// One-slot array so the polling lambda can hand back the match.
		View[] found = new View[1];
		waitFor(() -> {
			for (View v : overlays()) {
				TextView t = v.findViewById(R.id.dialog_contenttext);
				// Matches on the inviter's name followed by the fixed invitation wording.
				if (t != null && t.getText().toString().startsWith(inviter + "邀请您"))
					found[0] = v;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static Dialog dialogSaying(String text) {
		// Waits until the latest dialog is showing and its content text equals the given text
		// exactly, so an earlier dialog with other text is not taken.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_contenttext)).getText().toString()));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void startRunsThroughFlashIntoTheHomeFeed() {
		// no bitmap from a file not on the card, as on a device (not a made-up one)
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Flash flash = Robolectric.buildActivity(Flash.class).setup().get();
		waitFor(flash::isFinishing);
		Main main = Robolectric.buildActivity(Main.class, shadowOf(flash).getNextStartedActivity()).setup().get();
		int users;
		// Count taken under the store lock; both feeds are expected to list every store user.
		synchronized (store) {
			users = store.users.size();
		}
		AdapterView<?> recomm = filled(main, R.id.maincontentrecomm_gridview);
		AdapterView<?> heartthrob = filled(main, R.id.maincontentheartthrob_gridview);
		assertEquals(users, recomm.getAdapter().getCount());
		assertEquals(users, heartthrob.getAdapter().getCount());
		// 小明's avatar comes from the web stand-in: avatar/1.jpg (48 px) as a third-size thumb
		ImageView[] avatar = new ImageView[1];
		// The scan repeats until the named row holds a decoded bitmap, since the image arrives
		// after the row is shown.
		waitFor(() -> {
			for (int i = 0; i < recomm.getChildCount(); i++)
				if (((TextView) recomm.getChildAt(i).findViewById(R.id.userview_username)).getText().toString().equals("小明"))
					avatar[0] = recomm.getChildAt(i).findViewById(R.id.userview_avatar);
			return avatar[0] != null && avatar[0].getDrawable() instanceof BitmapDrawable;
		});
		// 48 / 3 = 16 px height.
		assertEquals(16, ((BitmapDrawable) avatar[0].getDrawable()).getBitmap().getHeight());

		// the third head brings the most-downloaded songs, the cursor slides under it
		ViewPager pager = main.findViewById(R.id.vPager);
		main.findViewById(R.id.text3).performClick();
		// Pager items are zero-based, so the third head is item 2.
		assertEquals(2, pager.getCurrentItem());
		assertTrue(main.findViewById(R.id.cursor).getAnimation() instanceof TranslateAnimation);
		AdapterView<?> best = filled(main, R.id.bestmusic);
		// The best-songs list holds every song in the store.
		assertEquals(store.music.size(), best.getAdapter().getCount());
		main.findViewById(R.id.text1).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void menusAskForLoginFirst() {
		// No logIn here, so entries that need an account go to the login screen, while song
		// selection and the city map open directly.
		Main main = start();
		main.findViewById(R.id.menu_voice).performClick();
		assertEquals(SelectMusic.class.getName(), opened(main));
		main.findViewById(R.id.viewKa).performClick();
		assertEquals(SelectMusic.class.getName(), opened(main));
		touch(main.findViewById(R.id.viewWalk), MotionEvent.ACTION_UP);
		assertEquals(CITYMAP, opened(main));
		main.findViewById(R.id.menu_citymap).performClick();
		assertEquals(CITYMAP, opened(main));
		touch(main.findViewById(R.id.menu_main_userinfo), MotionEvent.ACTION_DOWN);
		assertEquals(LOGIN, opened(main));
		main.findViewById(R.id.menu_more).performClick();
		assertEquals(LOGIN, opened(main));
		touch(main.findViewById(R.id.viewKtv), MotionEvent.ACTION_UP);
		assertEquals(LOGIN, opened(main));
		main.findViewById(R.id.messagebg).performClick();
		assertEquals(LOGIN, opened(main));
		main.findViewById(R.id.main_menu_klogo).performClick();
		// The logo shows the app info dialog and starts nothing, which the null intent after it
		// confirms.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AppInfoView);
		assertNull(started(main));
	}

	@Test
	public void menusOpenTheirScreensWhenLoggedIn() {
		Store.User me = logIn("阿主");
		Main main = start();
		touch(main.findViewById(R.id.menu_main_userinfo), MotionEvent.ACTION_DOWN);
		assertEquals(SelfHome.class.getName(), opened(main));
		main.findViewById(R.id.menu_more).performClick();
		assertEquals(UserFirends.class.getName(), opened(main));
		touch(main.findViewById(R.id.viewKtv), MotionEvent.ACTION_UP);
		Intent ktv = started(main);
		assertEquals(KTVROOM, ktv.getAction());
		// The KTV intent carries the user's own context under Main.PAR_KEY.
		assertEquals(me.userid, ((UserContext) ktv.getParcelableExtra(Main.PAR_KEY)).userid);
		main.findViewById(R.id.messagebg).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof MessageCenterView);
		// no nickname yet: the start-work screen first
		Preferences.Set(app, "nickname", "");
		main.findViewById(R.id.menu_more).performClick();
		assertEquals(UserLoginStartWork.class.getName(), opened(main));
	}

	@Test
	public void avatarsOnTheFeedOpenHomes() {
		Store.User me = logIn("阿我");
		Main main = start();
		AdapterView<?> recomm = filled(main, R.id.maincontentrecomm_gridview);
		// Positions stay -1 unless the feed holds the logged-in user and user id 2.
		int mine = -1, lili = -1;
		for (int i = 0; i < recomm.getAdapter().getCount(); i++) {
			int id = ((UserContext) recomm.getAdapter().getItem(i)).userid;
			mine = id == me.userid ? i : mine;
			lili = id == 2 ? i : lili;
		}
		// getView with no convert view builds a fresh row bound to that item, so its avatar click
		// acts on that user.
		recomm.getAdapter().getView(mine, null, recomm).findViewById(R.id.userview_avatar).performClick();
		assertEquals(SelfHome.class.getName(), opened(main));
		recomm.getAdapter().getView(lili, null, recomm).findViewById(R.id.userview_avatar).performClick();
		Intent home = started(main);
		assertEquals(UserHome.class.getName(), home.getComponent().getClassName());
		assertEquals("莉莉", ((UserContext) home.getParcelableExtra(Main.PAR_KEY)).nickname);
	}

	private static Socket openRoom(int owner) throws Exception {
		// Connects to the media server port on loopback and writes one 13-byte little-endian
		// frame: an int, a byte and the owner id twice, then reads up to 5 reply bytes before
		// returning.
		Socket s = new Socket("127.0.0.1", NetConfig.TCP_MEDIASERVER_PORT);
		OutputStream out = s.getOutputStream();
		out.write(ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(9).put((byte) 2).putInt(owner).putInt(owner).array());
		s.getInputStream().read(new byte[5]);
		// The caller owns the socket; the test waits for TcpServers.isRoomOpen to turn false only
		// after closing it.
		return s;
	}

	@Test
	public void polledInvitationOpensTheInvitersKtvWhenOnline() throws Exception {
		Store.User host = store.addUser("host" + System.nanoTime(), "123456", "房主");
		Store.User me = logIn("来宾");
		// noticeid 1 keeps the city notice out of the badge count, so the badge shows the two
		// messages sent.
		Preferences.Set(app, "noticeid", "1");
		send(host, me, 12);
		send(host, me, 10);
		Main main = start();
		TextView badge = main.findViewById(R.id.messagecount);
		View overlay = invite("房主");
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("2", badge.getText().toString());
		// The host's room is open only while this socket is, so OK on the invitation finds the
		// inviter online.
		try (Socket room = openRoom(host.userid)) {
			overlay.findViewById(R.id.dialog_btn_buttons_2_ok).performClick();
			// Accepting removes the overlay from the window manager at once; the KTV screen starts
			// later.
			assertFalse(overlays().contains(overlay));
			waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
			Intent ktv = started(main);
			assertEquals(KTVROOM, ktv.getAction());
			assertEquals(host.userid, ((UserContext) ktv.getParcelableExtra(Main.PAR_KEY)).userid);
		}
		// Leaving the try closes the socket, and waiting here keeps the next invitation from
		// finding the room still open.
		waitFor(() -> !TcpServers.isRoomOpen(host.userid));

		// offline inviter: a message instead; declined: the overlay goes, nothing opens
		send(host, me, 12);
		// A new Main polls again and raises a new invitation from the message just sent.
		Main second = start();
		invite("房主").findViewById(R.id.dialog_btn_buttons_2_ok).performClick();
		String offline = app.getString(R.string.error_ktv_offline);
		waitFor(() -> offline.equals(lastToast()));
		assertNull(started(second));
		send(host, me, 12);
		Main third = start();
		View declined = invite("房主");
		declined.findViewById(R.id.dialog_btn_buttons_2_cancel).performClick();
		assertFalse(overlays().contains(declined));
		assertNull(started(third));
	}

	@Test
	public void newerVersionOffersTheUpdate() {
		synchronized (store) {
			// appVersion 2 with appInfo as text makes Main show an update dialog carrying that
			// text.
			store.appVersion = 2;
			store.appInfo = "修正了一些问题";
		}
		try {
			Main later = start();
			dialogSaying("修正了一些问题").findViewById(R.id.dialog_btn_buttons_2_cancel).performClick();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertNull(started(later));

			// the package from the web stand-in is not signed as the installed app: dropped, not installed
			Main main = start();
			dialogSaying("修正了一些问题").findViewById(R.id.dialog_btn_buttons_2_ok).performClick();
			String failed = app.getString(R.string.error_download_net_error);
			waitFor(() -> failed.equals(lastToast()));
			// No package file is left at the APK path after the failed download.
			assertFalse(new File(StorageUitl.getAPKPath()).exists());
			assertFalse(main.isFinishing());
			assertNull(started(main));
		} finally {
			synchronized (store) {
				// Reset in finally so later tests on the same store see appVersion 0 even when an
				// assert fails.
				store.appVersion = 0;
			}
		}
	}

	@Test
	public void backAsksAndExitReportsTrafficAndClosesEveryScreen() {
		Store.User me = logIn("阿退");
		Main main = start();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialogSaying("亲，您确认退出吗？").findViewById(R.id.dialog_btn_buttons_2_cancel).performClick();
		assertFalse(main.isFinishing());
		// The second back press raises the dialog again, this time to be confirmed; a second Main
		// is started first so the exit can be seen closing every screen.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Main other = start();
		SecurityManager before = System.getSecurityManager();
		// Permits every permission check but turns System.exit into a SecurityException, so the
		// exit path cannot end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			dialogSaying("亲，您确认退出吗？").findViewById(R.id.dialog_btn_buttons_2_ok).performClick();
			// The wait never succeeds on its own; the exit is expected to surface from waitFor as
			// the SecurityException.
			assertThrows(SecurityException.class, () -> waitFor(() -> false));
		} finally {
			// Restored in finally so later tests run without the exit guard.
			System.setSecurityManager(before);
		}
		assertTrue(main.isFinishing());
		assertTrue(other.isFinishing());
		synchronized (store) {
			// Exit must report traffic for the logged-in user before closing.
			assertTrue(store.log.stream().anyMatch(l -> l.startsWith("set_app_traffic") && l.contains("userid=" + me.userid)));
		}
	}

	@Test
	public void networkDownSaysSoAndLoadsNothing() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes Main see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		String invalid = app.getString(R.string.networkinvalid);
		Main main = start();
		assertEquals(invalid, lastToast());
		int toasts = ShadowToast.shownToastCount();
		touch(main.findViewById(R.id.viewWalk), MotionEvent.ACTION_UP);
		touch(main.findViewById(R.id.viewKtv), MotionEvent.ACTION_UP);
		// Each of the two touches adds one more network toast and opens nothing.
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals(invalid, lastToast());
		assertNull(started(main));
		// No adapter was ever set, since nothing loaded.
		assertNull(((AdapterView<?>) main.findViewById(R.id.maincontentrecomm_gridview)).getAdapter());
	}
}
