/*
 * Robolectric tests of the user's home screen, whose three list pages show local takes, uploaded
 * songs and albums, plus a photo slideshow and a footer menu. The helpers register a user on
 * StubServers and write the same credentials into Preferences, seed uploads, albums and photos in
 * the Store under its lock, and reach the page lists through the activity's m_listViews field.
 * Rows come from adapter getView, so a row must be built again to see a change. Server-side
 * effects are polled with waitFor.
 */
package com.dalrotro.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.dalrotro.AppTestCase;
import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.util.StorageUitl;

import stubserver.Store;
import stubserver.StubServers;

public class SelfHomeTest extends AppTestCase {

	/** Registers a user on the stand-in and saves it as the logged-in user. */
	static int login(String account) {
		// The password "pw" matches the one as() saves, so the screen's server calls authenticate
		// as this user.
		return as(StubServers.state().addUser(account, "pw", account).userid, account);
	}

	static int as(int userid, String account) {
		Context c = RuntimeEnvironment.getApplication();
		Preferences.Set(c, "account", account);
		Preferences.Set(c, "password", "pw");
		Preferences.Set(c, "userid", String.valueOf(userid));
		Preferences.Set(c, "nickname", account);
		return userid;
	}

	/** Reads or seeds the stand-in's state under its lock. */
	static <T> T store(Function<Store, T> f) {
		Store s = StubServers.state();
		synchronized (s) {
			// The lock is held for the whole of f, so f must only read or change the Store and
			// return.
			return f.apply(s);
		}
	}

	static void upload(int userid, int... musicids) {
		store(s -> {
			for (int id : musicids) {
				Store.Upload u = new Store.Upload();
				u.userid = userid;
				u.musicid = id;
				// uploadtime equals the music id, so a higher id is the newer upload. With uploads
				// 1002 and 1003, row 0 shows 1003, as the upload test asserts.
				u.uploadtime = id;
				s.uploads.add(u);
			}
			return null;
		});
	}

	static int album(int userid, String name, int... musicids) {
		Store.Album a = new Store.Album();
		// The id depends on the user, so a user with id 7 gets album 507. This helper makes one
		// album per user.
		a.ablumid = 500 + userid;
		a.userid = userid;
		a.name = name;
		for (int id : musicids)
			a.items.add(id);
		// List.add returns true, so the album id is returned. The value 0 would mean the add was
		// refused.
		return store(s -> s.albums.add(a)) ? a.ablumid : 0;
	}

	static void photos(int userid, String... names) {
		store(s -> {
			for (String n : names) {
				Store.Photo p = new Store.Photo();
				p.userid = userid;
				p.origname = n;
				p.storedname = userid + "_" + n;
				s.photos.add(p);
			}
			return null;
		});
	}

	/** The songs in a user's album, null when there is none. */
	static List<Integer> items(int userid) {
		// The items are copied so the caller holds a snapshot after the lock is released. Null
		// means the user has no album left, which is how album deletion is detected.
		return store(s -> s.albums.stream().filter(a -> a.userid == userid).findFirst().map(a -> (List<Integer>) new ArrayList<>(a.items)).orElse(null));
	}

	/** The list on one of a home screen's pages. */
	static ListView page(Activity home, int i) {
		// The private field is read by name, so renaming it in SelfHome breaks every test that
		// reads a page.
		List<View> pages = ReflectionHelpers.getField(home, "m_listViews");
		return (ListView) pages.get(i).findViewById(R.id.userselfmusic);
	}

	static int count(ListView lv) {
		// -1 separates a page whose adapter is not loaded yet from one that is loaded but empty
		// (0).
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
	}

	static View row(ListView lv, int i) {
		// A new view is built each call, not the one attached to the list.
		return lv.getAdapter().getView(i, null, lv);
	}

	/** A tap: down then up. */
	static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The up comes 10 ms after the down at the same point, forming a complete tap for handlers
		// that wait for the release.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static SelfHome open() {
		StorageUitl.createMusicStorageDirectory();
		// The music folder must exist before the screen scans it for local takes.
		return Robolectric.buildActivity(SelfHome.class).setup().get();
	}

	@Test
	public void localTakePlaysUploadsAndIsDeleted() throws Exception {
		int me = login("selflocal");
		StorageUitl.createMusicStorageDirectory();
		// The file name has the form id_title_author.mp3. The screen derives the song from it, and
		// the id 1001 is checked at play.
		File take = new File(StorageUitl.getMyrecordPath(), "1001_晴天小调_阿木.mp3");
		Files.write(take.toPath(), new byte[] { 1, 2, 3 });
		SelfHome home = open();
		ListView local = page(home, 0);
		assertEquals(1, count(local));
		View row = row(local, 0);

		touch(row.findViewById(R.id.userself_icon_wave));
		Intent play = started(home);
		assertEquals(Player.class.getName(), play.getComponent().getClassName());
		MusicContext mc = play.getParcelableExtra(SelfHome.PAR_KEY);
		assertEquals(1001, mc.id);
		// online is 0 for a local take and 1 for a streamed upload, as the next test asserts.
		assertEquals(0, mc.online);

		touch(row.findViewById(R.id.doaction));
		waitFor(() -> home.getString(R.string.uploadmusic_complete).equals(lastToast()));
		// The server stores the take as usermusic/<userid>_<musicid>.mp3 with the file's bytes
		// unchanged.
		assertArrayEquals("upload", new byte[] { 1, 2, 3 }, StubServers.state().files.get("usermusic/" + me + "_1001.mp3"));
		waitFor(() -> count(page(home, 1)) == 1);

		// The listener is called directly, and the row is then rebuilt so the now-visible doedit
		// button can be seen.
		local.getOnItemLongClickListener().onItemLongClick(local, row, 0, 0);
		View shown = row(local, 0).findViewById(R.id.doedit);
		assertEquals(View.VISIBLE, shown.getVisibility());
		shown.performClick();
		assertFalse("local take deleted", take.exists());
		assertEquals(0, count(local));
	}

	@Test
	public void uploadedSongPlaysStreamedAndIsRemovedUnderMySlideshow() {
		int me = login("selfupload");
		upload(me, 1002, 1003);
		photos(me, "a.jpg", "b.jpg");
		SelfHome home = open();
		ViewFlipper gallery = home.findViewById(R.id.userself_gallery);
		// Two seeded photos give two flipper children, and the flipper must already be flipping.
		waitFor(() -> gallery.getChildCount() == 2);
		assertTrue("slideshow", gallery.isFlipping());
		ListView uploaded = page(home, 1);
		waitFor(() -> count(uploaded) == 2);
		View row = row(uploaded, 0);

		touch(row.findViewById(R.id.userself_icon_wave));
		MusicContext mc = started(home).getParcelableExtra(SelfHome.PAR_KEY);
		assertEquals(1003, mc.id);
		assertEquals(1, mc.online);

		touch(row.findViewById(R.id.doaction));
		// The list drops the row at once, while the server removal is polled next.
		assertEquals(1, count(uploaded));
		waitFor(() -> store(s -> s.uploads.stream().noneMatch(u -> u.userid == me && u.musicid == 1003)));
	}

	@Test
	public void removedLastUploadIsNotOfferedForAnAlbum() {
		int me = login("selfuploadlast");
		upload(me, 1002);
		SelfHome home = open();
		ListView uploaded = page(home, 1);
		waitFor(() -> count(uploaded) == 1);
		touch(row(uploaded, 0).findViewById(R.id.doaction));
		// The empty view being set shows that the last upload is gone from the page.
		waitFor(() -> uploaded.getEmptyView() != null);

		home.findViewById(R.id.text3).performClick();
		home.findViewById(R.id.userself_btn_addalbum).performClick();
		// With no uploads left, the json handed to the album-add screen no longer contains an
		// uploadmusic entry.
		assertFalse(started(home).getStringExtra("json").contains("uploadmusic"));
	}

	@Test
	public void albumsPlayEditAddAndRemove() {
		int me = login("selfalbum");
		upload(me, 1001, 1002, 1003);
		int id = album(me, "夏天", 1001, 1002);
		SelfHome home = open();
		ListView albums = page(home, 2);
		// Both pages are waited on because the edit and add intents embed the uploads in their
		// json.
		waitFor(() -> count(albums) == 1 && count(page(home, 1)) == 3);
		View row = row(albums, 0);

		touch(row.findViewById(R.id.userself_icon_wave));
		Intent play = started(home);
		assertEquals(Player.class.getName(), play.getComponent().getClassName());
		// The album id is read as a long extra.
		assertEquals(id, play.getLongExtra("ablumid", 0));
		assertEquals("夏天", play.getStringExtra("ablumname"));

		row.findViewById(R.id.doedit).performClick();
		Intent edit = started(home);
		assertEquals("com.dalrotro.activities.AblumEdit", edit.getAction());
		assertEquals(id, edit.getLongExtra("ablumid", 0));
		assertEquals("夏天", edit.getStringExtra("ablumname"));
		assertTrue(edit.getStringExtra("json").contains("uploadmusic"));

		home.findViewById(R.id.text3).performClick();
		View add = home.findViewById(R.id.userself_btn_addalbum);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		Intent create = started(home);
		assertEquals("com.dalrotro.activities.AblumAdd", create.getAction());
		assertTrue(create.getStringExtra("json").contains("uploadmusic"));

		touch(row.findViewById(R.id.doaction));
		// Removing the album row deletes the album on the server, so items becomes null.
		waitFor(() -> items(me) == null);
	}

	@Test
	public void footerMenuOpensEachScreenOnce() {
		login("selfmenu");
		SelfHome home = open();
		touch(home.findViewById(R.id.menu_main_home));
		assertEquals("com.dalrotro.activities.Main", started(home).getAction());
		// A second started intent would mean one tap launched Main twice.
		assertNull("one tap, one Main", started(home));
		assertTrue(home.isFinishing());

		// The previous home is finishing, so each menu item is tried on a freshly opened screen.
		home = open();
		touch(home.findViewById(R.id.menu_voice));
		assertEquals("com.dalrotro.activities.SelectMusic", started(home).getAction());

		home = open();
		home.findViewById(R.id.menu_citymap).performClick();
		assertEquals("com.dalrotro.activities.CityMap", started(home).getAction());

		home = open();
		home.findViewById(R.id.menu_more).performClick();
		assertEquals(new ComponentName(home, UserFirends.class), started(home).getComponent());
	}
}
