/*
 * Runs the KTV room screen under Robolectric as one member against stub servers, while the other
 * members are Member objects that log on through the app's own client sockets, sinks, Speex
 * encoder and FenleRel RTP session. The shadow microphone feeds a real-time tone, and each
 * AudioTrack write holding sound bumps heard, so the screen's playback becomes a count. Members
 * count received RTP packets in voice and record server notices as string tags in events. Tests
 * create users on the stub store, open screens or join Members, tap grid tiles and dialogs, then
 * poll until tags, tile flags, button visibility or chat lines change.
 */
package com.dalrotro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.fenlerel.FenleRel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.dalrotro.AppTestCase;
import com.dalrotro.adapters.KTVUserListAdapter;
import com.dalrotro.config.NetConfig;
import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnChatTcpPacketRecv;
import com.dalrotro.listeners.OnMediaTcpPacketRecv;
import com.dalrotro.listeners.OnRtpPacketRecv;
import com.dalrotro.live.audioservice.sender.AudioEncoder;
import com.dalrotro.net.ClientSocket;
import com.dalrotro.socketsink.ClientChatSocketSink;
import com.dalrotro.socketsink.ClientMediaSocketSink;
import com.dalrotro.util.StorageUitl;
import com.dalrotro.views.LyricView;

import stubserver.Store;
import stubserver.StubServers;

/** The KTV screen as one member; the other members go through the app's own sockets, sinks, encoder and FenleRel. */
public class KTVTest extends AppTestCase {

	/**
	 * Static, so usernames and nicknames keep rising across tests in the same JVM.
	 */
	private static int serial;
	/**
	 * Every screen built by start or by a test; tearDown destroys those not already destroyed.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private final List<Member> members = new ArrayList<>();
	/**
	 * Counts AudioTrack writes holding any nonzero byte; silence or muted playback leaves it
	 * unchanged.
	 */
	private final AtomicInteger heard = new AtomicInteger();

	@Before
	public void setUp() {
		NetConfig.setClientPort(0);
		// a microphone hearing a tone in real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int off, int n, boolean blocking) {
				// Sleeping n samples' worth of time at 11025 Hz plus 1 ms paces reads like a live
				// microphone; for n = 1024 that is 92 + 1 = 93 ms.
				sleep(n * 1000 / 11025 + 1);
				tone(data, off, n);
				return n;
			}
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			// The loop returns at the first nonzero byte, so each write adds at most one to heard.
			for (byte b : data)
				if (b != 0) {
					heard.incrementAndGet();
					return;
				}
		});
	}

	@After
	public void tearDown() {
		// Screens are destroyed before members close, and screens a test already destroyed are
		// skipped.
		for (ActivityController<?> c : screens)
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		for (Member m : members)
			m.close();
	}

	@Test
	public void hostHoldsTheMicAndSendsVoice() {
		Store.User a = user();
		// The owner opens their own room; the title, the visible play button and the owner's mic
		// flag show the host state, and a guest then must receive over 20 RTP packets from the
		// screen's microphone.
		KTV ktv = open(a, a);
		assertEquals("我的KTV", text(ktv, R.id.ktv_title));
		assertEquals(View.VISIBLE, ktv.findViewById(R.id.ktv_button_musicplay).getVisibility());
		assertTrue(userAt(ktv, a.userid).showmic);
		Member guest = join(user(), a);
		waitFor(() -> guest.voice.get() > 20);
	}

	@Test
	public void guestHearsTheHost() {
		// Here the owner is a Member and the screen is a guest, which shows the owner's nickname
		// in its title and no play button, and must play over 20 writes of the owner's tone.
		Store.User a = user(), b = user();
		Member owner = join(a, a);
		KTV ktv = open(b, a);
		assertEquals(a.nickname + "的KTV", text(ktv, R.id.ktv_title));
		assertEquals(View.INVISIBLE, ktv.findViewById(R.id.ktv_button_musicplay).getVisibility());
		owner.sing();
		waitFor(() -> heard.get() > 20);
	}

	@Test
	public void muteSilencesTheRoom() {
		Store.User a = user(), b = user();
		Member owner = join(a, a);
		KTV ktv = open(b, a);
		owner.sing();
		waitFor(() -> heard.get() > 5);
		ktv.findViewById(R.id.ktv_button_mutex).performClick();
		assertEquals("静音", text(ktv, R.id.ktv_button_mutex_text));
		// The first 300 ms lets audio already in flight drain; then no write with sound may arrive
		// for 500 ms while muted, and unmuting must bring more than five new ones.
		sleep(300);
		int muted = heard.get();
		sleep(500);
		assertEquals(muted, heard.get());
		ktv.findViewById(R.id.ktv_button_mutex).performClick();
		assertEquals("声音", text(ktv, R.id.ktv_button_mutex_text));
		waitFor(() -> heard.get() > muted + 5);
	}

	@Test
	public void membersAppearAndLeave() {
		Store.User a = user(), b = user();
		KTV ktv = open(a, a);
		Member guest = join(b, a);
		// The guest's tile appears with its nickname, and disappears once the Member's sockets
		// close.
		waitFor(() -> b.nickname.equals(users(ktv).GetUserName(b.userid)));
		guest.close();
		waitFor(() -> userAt(ktv, b.userid) == null);
	}

	@Test
	public void chatLinesReachEveryMemberWithTheSendersName() {
		Store.User a = user(), b = user();
		KTV ktv = open(a, a);
		Member guest = joined(ktv, b, a);
		ktv.findViewById(R.id.ktv_button_chat).performClick();
		Dialog chat = ShadowDialog.getLatestDialog();
		((TextView) chat.findViewById(R.id.messagechat_message)).setText("大家好");
		chat.findViewById(R.id.dialog_btn_buttons_1_ok).performClick();
		// A chat line reaches a Member as tag 72 with the sender's id and text, and reaches the
		// screen's list as nickname, colon, space, text.
		waitFor(() -> guest.has("72:" + a.userid + ":大家好"));
		guest.say("你好");
		waitFor(() -> chatLines(ktv).contains(b.nickname + ": 你好"));
		assertTrue(chatLines(ktv).contains(a.nickname + ": 大家好"));
	}

	@Test
	public void ownerForbidsAndAllowsTalk() {
		Store.User a = user(), b = user();
		KTV ktv = open(a, a);
		Member guest = joined(ktv, b, a);
		// On the owner's screen, buttons_3_ok in a tile's dialog toggles talk for that user; the
		// first tap brings tag 60 and the forbid flag, the second tag 61.
		operate(ktv, b.userid, R.id.dialog_btn_buttons_3_ok);
		waitFor(() -> guest.has("60:" + b.userid));
		assertTrue(userAt(ktv, b.userid).showforbid);
		guest.say("一");
		operate(ktv, b.userid, R.id.dialog_btn_buttons_3_ok);
		// the owner's own echo of the forbid may come after this tap and mark the tile again until the 61 echo follows
		waitFor(() -> guest.has("61:" + b.userid) && !userAt(ktv, b.userid).showforbid);
		guest.say("二");
		waitFor(() -> chatLines(ktv).contains(b.nickname + ": 二"));
		// The line said while forbidden never reaches the list, while the one said after allowing
		// does.
		assertFalse(chatLines(ktv).contains(b.nickname + ": 一"));
	}

	@Test
	public void ownerGivesAndTakesTheMic() {
		Store.User a = user(), b = user();
		KTV ktv = open(a, a);
		Member guest = joined(ktv, b, a);
		View play = ktv.findViewById(R.id.ktv_button_musicplay);
		// The neutral button toggles the mic: the first tap brings tag 62 and hides the owner's
		// play button, the second tag 63 and shows it again.
		operate(ktv, b.userid, R.id.dialog_btn_buttons_3_neutral);
		waitFor(() -> guest.has("62:" + b.userid) && play.getVisibility() == View.INVISIBLE);
		assertTrue(userAt(ktv, b.userid).showmic);
		// a listener leaving leaves the mic where it is
		Store.User c = user();
		// c joins and leaves at once, so a listener's departure can be checked against the mic
		// flag and the play button.
		joined(ktv, c, a).close();
		waitFor(() -> userAt(ktv, c.userid) == null);
		ShadowLooper.idleMainLooper();
		assertTrue(userAt(ktv, b.userid).showmic);
		assertEquals(View.INVISIBLE, play.getVisibility());
		// the guest sings, the owner listens
		guest.sing();
		waitFor(() -> heard.get() > 20);
		// Stopping the guest's send loop before taking the mic back leaves the later voice counts
		// to the owner's microphone.
		guest.singing = false;
		operate(ktv, b.userid, R.id.dialog_btn_buttons_3_neutral);
		waitFor(() -> guest.has("63:" + b.userid) && play.getVisibility() == View.VISIBLE);
		assertTrue(userAt(ktv, a.userid).showmic);
		// The guest's voice count must rise by over 20 more, carried from the owner now that the
		// owner holds the mic again.
		int before = guest.voice.get();
		waitFor(() -> guest.voice.get() > before + 20);
		// the holder leaving gives the mic back to the owner, who picks songs again
		operate(ktv, b.userid, R.id.dialog_btn_buttons_3_neutral);
		waitFor(() -> play.getVisibility() == View.INVISIBLE);
		guest.close();
		waitFor(() -> play.getVisibility() == View.VISIBLE);
		ktv.findViewById(R.id.ktv_button_selectmusic).performClick();
		assertEquals(KTVSelectMusic.class.getName(), shadowOf(ktv).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void kickedMemberIsDisconnectedAndItsScreenEnds() {
		Store.User a = user(), b = user();
		KTV ktv = open(a, a);
		Member guest = joined(ktv, b, a);
		// The dialog's cancel button kicks; the Member then records the server going offline with
		// its chat socket closed, and the tile is gone.
		operate(ktv, b.userid, R.id.dialog_btn_buttons_3_cancel);
		waitFor(() -> guest.has("offline") && guest.chat.GetConnectState() == ClientSocket.SocketState_Close);
		assertEquals(null, userAt(ktv, b.userid));
		// the kicked one's own screen, the owner's kick sent as OpKick sends it
		Store.User c = user(), d = user();
		Member owner = join(c, c);
		KTV kicked = open(d, c);
		// Sending the kick from a Member makes the screen the one kicked; d's id goes as four
		// little-endian bytes.
		owner.media.SendData(3, 0, id(d.userid), 4);
		waitFor(kicked::isFinishing);
	}

	@Test
	public void inviteTileOpensTheMapInInviteMode() {
		Store.User a = user();
		KTV ktv = open(a, a);
		// The tile for user id -1 is the invite tile; tapping it starts CityMap with mode 1.
		tile(ktv, -1).performClick();
		Intent next = shadowOf(ktv).getNextStartedActivity();
		assertEquals("com.dalrotro.activities.CityMap", next.getAction());
		assertEquals(1, next.getIntExtra("mode", 0));
	}

	@Test
	public void fullGridTakesNoFifthUser() {
		Store.User a = user();
		KTV ktv = open(a, a);
		// With the owner and three guests the grid holds four users and no id -1 tile remains, so
		// position returns -1.
		for (int i = 0; i < 3; i++)
			joined(ktv, user(), a);
		assertEquals(-1, position(ktv, -1));
		// a late arrival's user info, as the screen adds it
		Store.User late = user();
		UserContext uc = new UserContext();
		uc.userid = late.userid;
		uc.nickname = late.nickname;
		// Adding one more user straight to the adapter leaves its count at MAX_USER_COUNT.
		users(ktv).addData(uc);
		assertEquals(KTVUserListAdapter.MAX_USER_COUNT, users(ktv).getCount());
	}

	@Test
	public void songChooserBeforeAnySongIsDownloadedIsEmpty() {
		Store.User a = user();
		KTV ktv = open(a, a);
		// The music directory does not exist yet, so the chooser's list has no rows.
		assertFalse(new File(StorageUitl.getMusicPath()).exists());
		ktv.findViewById(R.id.ktv_button_selectmusic).performClick();
		ActivityController<KTVSelectMusic> select = Robolectric.buildActivity(KTVSelectMusic.class, shadowOf(ktv).getNextStartedActivityForResult().intent).setup();
		screens.add(select);
		assertEquals(0, ((AbsListView) select.get().findViewById(R.id.ktvselectmusic_list)).getAdapter().getCount());
	}

	@Test
	public void ownerClosingEndsTheRoomForEveryone() {
		Store.User a = user(), b = user();
		KTV ktv = open(a, a);
		Member guest = joined(ktv, b, a);
		// The back button's confirm dialog finishes the owner's screen; once it is destroyed, the
		// guest records tag 66 from OnRoomStop.
		ktv.findViewById(R.id.ktv_btnback).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_buttons_2_ok).performClick();
		assertTrue(ktv.isFinishing());
		screens.get(0).pause().stop().destroy();
		waitFor(() -> guest.has("66"));
		// a guest's screen when its owner leaves
		Store.User c = user(), d = user();
		Member owner = join(c, c);
		KTV guestScreen = open(d, c);
		// When the owning Member disconnects, the guest screen finishes with the room-closed
		// toast.
		owner.close();
		waitFor(guestScreen::isFinishing);
		assertEquals(ktv.getString(R.string.error_ktv_close), lastToast());
	}

	@Test
	public void fullRoomAndUserAlreadyInRoomAreRefused() {
		Store.User a = user();
		// Four Members including the owner fill the room, so a fifth user's screen is refused;
		// start is used rather than open because that screen finishes instead of logging on.
		for (int i = 0; i < 4; i++)
			join(i == 0 ? a : user(), a);
		KTV full = start(user(), a);
		waitFor(full::isFinishing);
		assertEquals(full.getString(R.string.error_login_media_roomfull), lastToast());
		Store.User c = user(), d = user();
		join(c, c);
		// d is already in c's room as a Member, so d's own screen is refused as a user already
		// present.
		join(d, c);
		KTV twice = start(d, c);
		waitFor(twice::isFinishing);
		assertEquals(twice.getString(R.string.error_login_media_userexist), lastToast());
	}

	@Test
	public void queuedSongsPlayInTurnWithLyrics() throws Exception {
		Store.User a = user();
		// Six songs for a queue that holds five; the shown title is expected to be the middle
		// part, such as 一 for 2001_一_甲.
		String[] songs = { "2001_一_甲", "2002_二_乙", "2003_三_丙", "2004_四_丁", "2005_五_戊", "2006_六_己" };
		File dir = new File(StorageUitl.getMusicPath()), krc = new File(StorageUitl.getLyricPath());
		dir.mkdirs();
		krc.mkdirs();
		for (int i = 0; i < songs.length; i++) {
			File mp3 = new File(dir, songs[i] + ".mp3");
			Files.write(mp3.toPath(), PlayerTest.mp3(1001));
			// Modification times fall by one second per index, so 2001 is the newest file and 2006
			// the oldest.
			mp3.setLastModified(1000000000000L - i * 1000);
			// the fifth song's first line comes at once
			Files.write(new File(krc, songs[i] + ".krc").toPath(), ((i == 4 ? "[0,1000]" : "[30000,1000]") + "<0,500,0>啦<500,500,0>啦\n[31000,1000]<0,1000,0>嗯\n").getBytes("UTF-8"));
		}
		KTV ktv = open(a, a);
		ktv.findViewById(R.id.ktv_button_selectmusic).performClick();
		Intent pick = shadowOf(ktv).getNextStartedActivityForResult().intent;
		assertEquals(KTVSelectMusic.class.getName(), pick.getComponent().getClassName());
		ActivityController<KTVSelectMusic> select = Robolectric.buildActivity(KTVSelectMusic.class, pick).setup();
		AbsListView list = select.get().findViewById(R.id.ktvselectmusic_list);
		// Ticking all six checkboxes draws a toast on the sixth, leaving five songs to send back
		// to the room.
		for (int i = 0; i < 6; i++)
			list.getChildAt(i).findViewById(R.id.addablum_list_checkbox).performClick();
		assertEquals("最多可选5首", lastToast());
		select.get().findViewById(R.id.ktvselectmusic_btnback).performClick();
		// The chooser's result intent is handed to the room as the answer to its pick request.
		shadowOf(ktv).receiveResult(pick, Activity.RESULT_OK, shadowOf(select.get()).getResultIntent());
		select.destroy();
		waitFor(() -> "一".equals(text(ktv, R.id.kmusic_title)) && ((LyricView) ktv.findViewById(R.id.kmusic_lyric1)).getFullWidth() > 0);
		// paused, the song does not end; playing again, it ends and the next one starts
		ktv.findViewById(R.id.ktv_button_musicplay).performClick();
		// While paused, 70 seconds of looper time pass without the song ending; after resuming,
		// another 70 seconds end it and the second title appears.
		ShadowLooper.idleMainLooper(70, TimeUnit.SECONDS);
		sleep(200);
		ShadowLooper.idleMainLooper();
		assertEquals("一", text(ktv, R.id.kmusic_title));
		ktv.findViewById(R.id.ktv_button_musicplay).performClick();
		ShadowLooper.idleMainLooper(70, TimeUnit.SECONDS);
		waitFor(() -> "二".equals(text(ktv, R.id.kmusic_title)));
		for (String next : new String[] { "三", "四", "五" }) {
			// Each tap of next jumps to the following queued song; a tap past the fifth shows the
			// no-more-music toast.
			ktv.findViewById(R.id.ktv_button_musicnext).performClick();
			assertEquals(next, text(ktv, R.id.kmusic_title));
		}
		ktv.findViewById(R.id.ktv_button_musicnext).performClick();
		assertEquals(ktv.getString(R.string.error_ktv_notmoremusic), lastToast());
		// the lyric highlight ends with the room
		while (threadsOf(KTV.class, "startLyricEffect") == 0)
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// Destroying the room must end the startLyricEffect thread the loop above waited for; the
		// 100 ms sleep gives it time to exit.
		screens.get(0).pause().stop().destroy();
		sleep(100);
		assertEquals(0, threadsOf(KTV.class, "startLyricEffect"));
	}

	private static Store.User user() {
		serial++;
		// The serial plus nanoTime keeps each username unique; the password is fixed and the
		// nickname carries the serial.
		return StubServers.state().addUser("ktv" + serial + "_" + System.nanoTime(), "123456", "歌手" + serial);
	}

	/** Opens owner's room as me, with the intent Main, UserHome and the invitation build. */
	private KTV start(Store.User me, Store.User owner) {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		String[] login = { "account", me.username, "password", me.password, "userid", "" + me.userid, "nickname", me.nickname };
		// The login array alternates key and value, so stepping by two writes each pair to
		// Preferences.
		for (int i = 0; i < login.length; i += 2)
			Preferences.Set(ctx, login[i], login[i + 1]);
		UserContext uc = new UserContext();
		uc.userid = owner.userid;
		uc.username = owner.username;
		uc.nickname = owner.nickname;
		// The owner travels as a UserContext extra under the UserHome key, while the screen's own
		// user comes from the Preferences written above.
		ActivityController<KTV> c = Robolectric.buildActivity(KTV.class, new Intent("com.dalrotro.activities.KTV").putExtra("com.dalrotro.activities.UserHome", uc)).setup();
		screens.add(c);
		return c.get();
	}

	/** start, then wait for the media logon to close the wait dialog */
	private KTV open(Store.User me, Store.User owner) {
		KTV ktv = start(me, owner);
		// The latest dialog right after setup is taken as the wait dialog; open returns once it
		// closes.
		Dialog wait = ShadowDialog.getLatestDialog();
		waitFor(() -> !wait.isShowing());
		return ktv;
	}

	private Member join(Store.User me, Store.User owner) {
		Member m = new Member(me.userid, owner.userid);
		members.add(m);
		// Tag 51 and a non-null rtp mean the media logon succeeded and the RTP session exists,
		// which sing needs.
		waitFor(() -> m.has("51") && m.rtp != null);
		return m;
	}

	/** join, then wait for the chat logon and the new member's tile on the screen */
	private Member joined(KTV ktv, Store.User me, Store.User owner) {
		Member m = join(me, owner);
		// Tag c51 marks the chat logon, which a Member starts only after its media logon.
		waitFor(() -> m.has("c51") && userAt(ktv, me.userid) != null);
		return m;
	}

	private static KTVUserListAdapter users(KTV ktv) {
		return (KTVUserListAdapter) ((AbsListView) ktv.findViewById(R.id.ktv_gridUserList)).getAdapter();
	}

	private static int position(KTV ktv, int userid) {
		// A linear search; -1 when no item has that id.
		for (int i = 0; i < users(ktv).getCount(); i++)
			if (((UserContext) users(ktv).getItem(i)).userid == userid)
				return i;
		return -1;
	}

	private static UserContext userAt(KTV ktv, int userid) {
		// A user not in the grid gives position -1, which is passed on to getItem; tests compare
		// the result with null.
		return (UserContext) users(ktv).getItem(position(ktv, userid));
	}

	private static View tile(KTV ktv, int userid) {
		// A fresh tile view is built for the position with no recycled view, rather than taken
		// from the screen.
		return users(ktv).getView(position(ktv, userid), null, (AbsListView) ktv.findViewById(R.id.ktv_gridUserList));
	}

	/** the owner taps a user's tile, then one button of the operations dialog */
	private static void operate(KTV ktv, int userid, int button) {
		tile(ktv, userid).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	private static List<String> chatLines(KTV ktv) {
		AbsListView lv = ktv.findViewById(R.id.ktv_chatlist);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			r.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.subtitle)).getText().toString());
		return r;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void tone(short[] pcm, int off, int n) {
		for (int i = 0; i < n; i++)
			pcm[off + i] = (short) (8000 * Math.sin(i / 4.0));
	}

	private static byte[] id(int v) {
		// Little-endian order: 0x01020304 becomes 4, 3, 2, 1, and le reverses it.
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	private static int le(byte[] d) {
		return (d[0] & 0xff) | (d[1] & 0xff) << 8 | (d[2] & 0xff) << 16 | (d[3] & 0xff) << 24;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Another member: media then chat logon as KTV makes them, voice on its own FenleRel session. */
	private static class Member implements OnMediaTcpPacketRecv, OnChatTcpPacketRecv, OnRtpPacketRecv {
		final int userid;
		/**
		 * Each Member owns one client socket per server.
		 */
		final ClientSocket media = new ClientSocket(), chat = new ClientSocket();
		/**
		 * A CopyOnWriteArrayList lets callbacks add tags while the test thread reads them.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();
		final AtomicInteger voice = new AtomicInteger();
		/**
		 * Set on media login success; volatile so the sing thread and the test thread see the new
		 * session.
		 */
		volatile FenleRel rtp;
		volatile boolean singing;

		Member(int userid, int room) {
			this.userid = userid;
			ClientMediaSocketSink ms = new ClientMediaSocketSink(media, this);
			ms.setUserID(userid, room);
			media.SetSocketSink(ms);
			ClientChatSocketSink cs = new ClientChatSocketSink(chat, this);
			cs.setUserID(userid, room);
			chat.SetSocketSink(cs);
			// Only the media socket connects here; the chat logon starts from
			// OnMediaServerUserLoginSuccess, so it always follows a successful media logon.
			new Thread(() -> connect(media, NetConfig.TCP_MEDIASERVER_PORT)).start();
		}

		boolean has(String event) {
			return events.contains(event);
		}

		static void connect(ClientSocket s, int port) {
			try {
				s.Connect(NetConfig.MEDIASERVER_HOST, port);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		void say(String line) {
			// A 284-byte packet with the text from offset 4 in the platform charset; the first
			// four bytes stay zero and the text must fit in 280 bytes.
			byte[] b = new byte[284], t = line.getBytes();
			System.arraycopy(t, 0, b, 4, t.length);
			chat.SendData(9, 0, b, b.length);
		}

		/** a tone, one Speex frame per RTP packet every 15 ms, as AudioEncoder and AudioSender send it */
		void sing() {
			singing = true;
			new Thread(() -> {
				AudioEncoder encoder = AudioEncoder.getInstance();
				short[] pcm = new short[encoder.getSpeexFrameSize()];
				tone(pcm, 0, pcm.length);
				while (singing) {
					// Each frame gets a fresh buffer as long as the PCM frame; encode's return
					// value is the byte count passed to sendPacket.
					byte[] out = new byte[pcm.length];
					rtp.sendPacket(out, encoder.encode(pcm, out));
					sleep(15);
				}
			}).start();
		}

		void close() {
			// singing goes false first, so a sing thread stops sending before the RTP session is
			// stopped and exited.
			singing = false;
			media.Disconnect(false);
			chat.Disconnect(false);
			if (rtp != null) {
				rtp.stopRtp();
				rtp.exitRtp();
			}
		}

		public void OnMediaServerUserLoginSuccess(byte[] d, int n) {
			FenleRel lib = new FenleRel();
			lib.setJNIEnv();
			lib.setRtpCallback(this);
			// The reply's first four bytes, read little-endian, are the port handed to
			// nativeWorker; the Member registers with its own id in the same four-byte form.
			int port = le(d);
			byte[] reg = id(userid);
			new Thread(() -> lib.nativeWorker(0, port, NetConfig.MEDIASERVER_HOST, reg, reg.length)).start();
			// rtp is set before tag 51 is added, so a test that sees 51 also finds rtp set.
			rtp = lib;
			events.add("51");
			// Connecting chat from this callback keeps the chat logon behind the media one.
			connect(chat, NetConfig.TCP_CHATSERVER_PORT);
		}

		void add(String what, byte[] d) {
			// Tags carry the user id from the packet's first four bytes, as in 60 followed by a
			// colon and the id.
			events.add(what + ":" + le(d));
		}

		public void OnPacketRecv(byte[] d, int n) { voice.incrementAndGet(); }
		public void OnMediaServerUserLoginError(byte[] d, int n) { events.add("50"); }
		public void OnMediaServerUserComeIn(byte[] d, int n) { add("52", d); }
		public void OnMediaServerUserLeave(byte[] d, int n) { add("53", d); }
		public void OnUserBeKick(byte[] d, int n) { }
		public void OnUserForbidRtp(byte[] d, int n) { add("63", d); }
		public void OnUserCanRtp(byte[] d, int n) { add("62", d); }
		public void OnRoomStop() { events.add("66"); }
		public void OnServerOffline() { events.add("offline"); }
		public void OnChatServerUserLoginSuccess(byte[] d, int n) { events.add("c51"); }
		public void OnChatServerUserLoginError(byte[] d, int n) { }
		public void OnChatServerUserComeIn(byte[] d, int n) { }
		public void OnChatServerUserLeave(byte[] d, int n) { }
		public void OnUserForbidTalk(byte[] d, int n) { add("60", d); }
		public void OnUserCanTalk(byte[] d, int n) { add("61", d); }

		public void OnChatMessage(byte[] d, int n) {
			int end = 4;
			// The text ends at the first zero byte or at byte 284, after the four id bytes.
			while (end < 284 && d[end] != 0)
				end++;
			events.add("72:" + le(d) + ":" + new String(d, 4, end - 4));
		}
	}
}
