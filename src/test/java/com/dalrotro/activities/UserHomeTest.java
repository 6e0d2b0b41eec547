/*
 * Drives the UserHome screen of another user against the stub servers. Each test adds an owner to
 * the stub state, seeds it with the helpers imported from SelfHomeTest, calls login for a viewer
 * account and opens the screen with the owner packed into the intent. It then taps views and
 * checks the Intents started, the toasts, and the stub store's follow, mask and message records.
 * The screen answers asynchronously, so every check waits through waitFor. The blocking test
 * switches identity with as between opens, so its steps only work in the order written.
 */
package com.dalrotro.activities;

import static com.dalrotro.activities.SelfHomeTest.album;
import static com.dalrotro.activities.SelfHomeTest.as;
import static com.dalrotro.activities.SelfHomeTest.count;
import static com.dalrotro.activities.SelfHomeTest.login;
import static com.dalrotro.activities.SelfHomeTest.page;
import static com.dalrotro.activities.SelfHomeTest.photos;
import static com.dalrotro.activities.SelfHomeTest.row;
import static com.dalrotro.activities.SelfHomeTest.started;
import static com.dalrotro.activities.SelfHomeTest.store;
import static com.dalrotro.activities.SelfHomeTest.touch;
import static com.dalrotro.activities.SelfHomeTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.dalrotro.AppTestCase;
import com.dalrotro.config.NetConfig;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;

import stubserver.Store;
import stubserver.StubServers;
import stubserver.TcpServers;

public class UserHomeTest extends AppTestCase {

	/** Opens another user's home as the app does, with the user in the Parcelable extra. */
	static UserHome open(int owner, String nickname) {
		// Only userid and nickname are filled; the screen's title and requests are built from
		// these two fields.
		UserContext uc = new UserContext();
		uc.userid = owner;
		uc.nickname = nickname;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserHome.class);
		// The extra's key is the activity's full class name; the KTV intent checked at the end
		// carries the user back under the same key.
		intent.putExtra("com.dalrotro.activities.UserHome", uc);
		// setup() runs the activity through create, start and resume, so the screen has already
		// sent its first requests when this returns.
		return Robolectric.buildActivity(UserHome.class, intent).setup().get();
	}

	/** Taps the first album and picks one of the dialog's two buttons; returns the screen that opens. */
	static Intent albumChoice(UserHome home, int button) {
		// Page index 1 holds the albums list; index 0 holds the songs, as
		// showsTheirSongsAndSlideshow uses it.
		ListView albums = page(home, 1);
		// Expects exactly one album row, which is what albumPlaysOrOpensItsDetail creates; an
		// owner with more albums never meets this wait.
		waitFor(() -> count(albums) == 1);
		touch(row(albums, 0).findViewById(R.id.userself_icon_wave));
		// The button is one of the dialog's two ids; the album test shows that the ok id leads to
		// Player and the cancel id leads to the album detail.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return started(home);
	}

	/**
	 * The account string serves as both username and nickname, with the fixed password "pw"; the
	 * owner's new userid is returned.
	 */
	private static int owner(String account) {
		return StubServers.state().addUser(account, "pw", account).userid;
	}

	/**
	 * Edges are ordered pairs compared with List equality, so (me, owner) and (owner, me) are
	 * different records.
	 */
	private static boolean has(Function<Store, Set<List<Integer>>> edges, int from, int to) {
		return store(s -> edges.apply(s).contains(List.of(from, to)));
	}

	@Test
	public void showsTheirSongsAndSlideshow() {
		int owner = owner("homesongs");
		upload(owner, 1001, 1002);
		photos(owner, "x.jpg", "y.jpg");
		login("homesongsviewer");
		UserHome home = open(owner, "homesongs");
		assertEquals("homesongs的主页", ((TextView) home.findViewById(R.id.userhome_title)).getText().toString());
		ListView songs = page(home, 0);
		// Two rows, one for each id uploaded above.
		waitFor(() -> count(songs) == 2);

		// Tapping the first row's icon plays 1001, which means the rows keep upload order.
		touch(row(songs, 0).findViewById(R.id.userself_icon_wave));
		Intent play = started(home);
		assertEquals(Player.class.getName(), play.getComponent().getClassName());
		MusicContext mc = play.getParcelableExtra("com.dalrotro.activities.Player");
		assertEquals(1001, mc.id);
		assertEquals(1, mc.online);
		// The userid extra names the owner whose home this is, not the viewer.
		assertEquals(owner, play.getIntExtra("userid", 0));

		ViewFlipper gallery = home.findViewById(R.id.user_gallery);
		// One flipper child per uploaded photo; the check for flipping only makes sense once both
		// have loaded.
		waitFor(() -> gallery.getChildCount() == 2);
		assertTrue("slideshow", gallery.isFlipping());
	}

	@Test
	public void albumPlaysOrOpensItsDetail() {
		int owner = owner("homealbum");
		upload(owner, 1001, 1002);
		int id = album(owner, "晚风", 1001, 1002);
		login("homealbumviewer");
		UserHome home = open(owner, "homealbum");

		Intent play = albumChoice(home, R.id.dialog_btn_buttons_2_ok);
		assertEquals(Player.class.getName(), play.getComponent().getClassName());
		// The extra keys must match the app's spelling exactly as written, or getLongExtra falls
		// back to the default 0.
		assertEquals(id, play.getLongExtra("ablumid", 0));
		assertEquals("晚风", play.getStringExtra("ablumname"));
		assertEquals(owner, play.getIntExtra("userid", 0));

		// Reuses the same screen and its already loaded album row, this time picking the other
		// dialog button.
		Intent detail = albumChoice(home, R.id.dialog_btn_buttons_2_cancel);
		assertEquals("com.dalrotro.activities.AblumDetail", detail.getAction());
		assertEquals(id, detail.getLongExtra("ablumid", 0));
		assertEquals("晚风", detail.getStringExtra("ablumname"));
		// The detail screen takes the owner under ownuserid, not under the userid key that Player
		// uses.
		assertEquals(owner, detail.getIntExtra("ownuserid", 0));
		// The json extra is only checked for containing uploadmusic, not parsed.
		assertTrue(detail.getStringExtra("json").contains("uploadmusic"));
	}

	@Test
	public void followThenUnfollow() {
		int owner = owner("homefollow");
		// login returns the viewer's own userid, used below as the from side of the follow edge.
		int me = login("homefollower");
		UserHome home = open(owner, "homefollow");
		TextView label = home.findViewById(R.id.userother_txt_follow);
		home.findViewById(R.id.dialog_btn_buttons_2_follow).performClick();
		// Waits for the completion toast before reading the label, since the label changes only
		// after the server answers.
		waitFor(() -> home.getString(R.string.message_userhome_follow_complete).equals(lastToast()));
		assertEquals("取消关注", label.getText().toString());
		assertTrue("followed", has(t -> t.follows, me, owner));

		// A fresh screen has to learn the follow from the server, so this checks the stored state
		// rather than the first screen's memory.
		UserHome again = open(owner, "homefollow");
		TextView label2 = again.findViewById(R.id.userother_txt_follow);
		waitFor(() -> label2.getText().toString().equals("取消关注"));
		again.findViewById(R.id.dialog_btn_buttons_2_follow).performClick();
		// The store edge must be gone before the label is checked, so both the request and the
		// screen's update are covered.
		waitFor(() -> !has(t -> t.follows, me, owner));
		waitFor(() -> label2.getText().toString().equals("关注"));
	}

	@Test
	public void helloReachesThem() {
		int owner = owner("homehello");
		int me = login("homehelloer");
		UserHome home = open(owner, "homehello");
		home.findViewById(R.id.dialog_btn_buttons_2_sendhello).performClick();
		waitFor(() -> home.getString(R.string.message_userhome_hello_complete).equals(lastToast()));
		// Looks for a message of type 11 from the viewer to the owner that carries the fixed
		// greeting text.
		assertTrue(store(s -> s.messages.stream().anyMatch(m -> m.senderid == me && m.receiverid == owner && m.msgtype == 11 && m.message.equals("你好"))));
	}

	@Test
	public void blockClosesMyHomeToThemUntilUnblocked() {
		int other = owner("homeblocked");
		int me = login("homeblocker");
		UserHome theirs = open(other, "homeblocked");
		// tap once the screen's own check_user_mask has answered: a later answer would set the button back
		waitFor(() -> ReflectionHelpers.getField(theirs, "m_myMask") != null);
		TextView mask = theirs.findViewById(R.id.userhome_btn_forbid);
		mask.performClick();
		// The button's text is the only sign in the screen that the block succeeded.
		waitFor(() -> mask.getText().toString().equals("取消屏蔽"));
		// The mask edge runs from the blocker (me) to the blocked user.
		assertTrue("blocked", has(t -> t.masks, me, other));

		// they now open my home: check_user_mask tells them I blocked them and the screen closes
		as(other, "homeblocked");
		// Opened while signed in as the blocked user, who tries to view the blocker's home.
		UserHome mine = open(me, "homeblocker");
		waitFor(mine::isFinishing);
		assertEquals(mine.getString(R.string.message_userhome_mask), lastToast());

		as(me, "homeblocker");
		// A new screen as the blocker; the wait below ensures it has loaded the block from the
		// server before the tap, so the tap means unblock.
		TextView mask2 = open(other, "homeblocked").findViewById(R.id.userhome_btn_forbid);
		waitFor(() -> mask2.getText().toString().equals("取消屏蔽"));
		mask2.performClick();
		waitFor(() -> mask2.getText().toString().equals("屏蔽此人"));
		assertFalse("unblocked", has(t -> t.masks, me, other));
	}

	@Test
	public void entersTheirKtvWhenItIsOpen() throws Exception {
		int owner = owner("homektv");
		login("homektvguest");
		UserHome home = open(owner, "homektv");
		// The pager's page views are read through reflection; index 2 is the page holding the KTV
		// button.
		List<View> pages = ReflectionHelpers.getField(home, "m_listViews");
		// closed at first: the screen says so, and a later tap asks again
		pages.get(2).findViewById(R.id.usercontent_ktv_go).performClick();
		waitFor(() -> home.getString(R.string.error_ktv_offline).equals(lastToast()));
		// A raw connection to the media server's TCP port, opened by the test itself in the
		// owner's place.
		try (Socket room = new Socket(NetConfig.MEDIASERVER_HOST, NetConfig.TCP_MEDIASERVER_PORT)) {
			// The packet is 4+1+4+4 = 13 bytes, little-endian: an int 9, a byte 2, then the
			// owner's id twice; changing a field means changing the allocated size.
			room.getOutputStream().write(ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(9).put((byte) 2).putInt(owner).putInt(owner).array());
			// The tap below runs while this connection is still open; the socket closes when the
			// try block ends.
			waitFor(() -> TcpServers.isRoomOpen(owner));
			pages.get(2).findViewById(R.id.usercontent_ktv_go).performClick();
			// A one-element array lets the lambda keep the Intent it found, since a lambda cannot
			// assign a local variable.
			Intent[] ktv = new Intent[1];
			// Repeats until started returns an Intent, because the tap leads to an asynchronous
			// check before the KTV screen starts.
			waitFor(() -> (ktv[0] = started(home)) != null);
			assertEquals("com.dalrotro.activities.KTV", ktv[0].getAction());
			assertEquals(owner, ((UserContext) ktv[0].getParcelableExtra("com.dalrotro.activities.UserHome")).userid);
		}
	}
}
