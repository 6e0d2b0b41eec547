/*
 * Tests of Player, each built from the same intents the app uses for a single song or an album.
 * Takes are seeded on the store or written to the local record path, and the tests check titles,
 * status text, counts, gallery, and the flower, up, follow and hello actions. Every screen opened
 * by play() is kept in a static list and torn down after each test, so no playback carries into
 * the next. Store access is kept under its lock. Song files are the 6 s seed mp3s, which the album
 * test relies on when it advances the looper clock.
 */
package com.dalrotro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.dalrotro.AppTestCase;
import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;

import stubserver.Store;
import stubserver.StubServers;

public class PlayerTest extends AppTestCase {

	static final String PLAYING = "正在播放：";
	/** Players opened by play(); closed after each test, so that no song of an earlier test plays on. */
	private static final List<ActivityController<Player>> screens = new ArrayList<>();

	@After
	public void closePlayers() {
		// Skips controllers whose activity is already destroyed, so none is destroyed twice.
		for (ActivityController<Player> c : screens)
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		// Cleared so the next test starts with an empty list.
		screens.clear();
	}

	static Store.User logInNewUser(String name) {
		// The nanoTime suffix keeps each username new, as several tests log in a user named fan.
		Store.User u = StubServers.state().addUser(name + System.nanoTime(), "123456", name);
		Context app = RuntimeEnvironment.getApplication();
		Preferences.Set(app, "account", u.username);
		Preferences.Set(app, "password", u.password);
		Preferences.Set(app, "userid", String.valueOf(u.userid));
		Preferences.Set(app, "nickname", u.nickname);
		return u;
	}

	static Store.User owner() {
		return StubServers.state().addUser("owner" + System.nanoTime(), "123456", "主人");
	}

	/** A seed song's backing track, a 6 s mp3. */
	static byte[] mp3(int musicid) {
		try {
			// The folder is the id modulo 100 in two digits: 1002 maps to 02/1002.mp3.
			return Files.readAllBytes(new File(String.format("stubs/server/data/aichang_media/%02d/%d.mp3", musicid % 100, musicid)).toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Seeds an uploaded take of the owner on the web stand-in. */
	static MusicContext upload(Store.User owner, int musicid) {
		Store s = StubServers.state();
		MusicContext mc = new MusicContext();
		synchronized (s) {
			Store.Upload u = new Store.Upload();
			u.userid = owner.userid;
			u.musicid = musicid;
			s.uploads.add(u);
			// Stored under usermusic/<owner>_<musicid>.mp3, the name the take is fetched by.
			s.files.put("usermusic/" + owner.userid + "_" + musicid + ".mp3", mp3(musicid));
			mc.title = s.music.get(musicid).musicname;
			mc.author = s.music.get(musicid).singername;
		}
		mc.id = musicid;
		mc.online = 1;
		return mc;
	}

	/** The intent UserHome.onPlay builds for a song of the owner's home (KMusic's finish builds the same with its take). */
	static Intent songIntent(MusicContext mc, int userid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Player.class);
		Bundle bundle = new Bundle();
		// The song travels under the Player class name as key, next to the owner's user id.
		bundle.putParcelable("com.dalrotro.activities.Player", mc);
		bundle.putInt("userid", userid);
		intent.putExtras(bundle);
		return intent;
	}

	static Player play(Intent intent) {
		ActivityController<Player> screen = Robolectric.buildActivity(Player.class, intent).setup();
		// Registered before waiting, so a failed wait still leaves the screen for closePlayers.
		screens.add(screen);
		Player player = screen.get();
		// Returns only once the status reads the playing text.
		waitFor(() -> PLAYING.equals(text(player, R.id.kmusic_rectext)));
		return player;
	}

	static String text(Player p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	static Player playUpload(Store.User owner, int musicid) {
		return play(songIntent(upload(owner, musicid), owner.userid));
	}

	@Test
	public void playPauseAndCloseTheTakeJustRecorded() throws IOException {
		Store.User me = logInNewUser("singer");
		MusicContext take = new MusicContext();
		take.id = 1001;
		take.title = "Song";
		take.author = "Singer";
		// The take must exist at its record path before Player starts, so the seed mp3 is copied
		// there.
		new File(take.getRecordMp3Path()).getParentFile().mkdirs();
		Files.write(new File(take.getRecordMp3Path()).toPath(), mp3(1001));
		Player player = play(songIntent(take, me.userid));
		// The title is the album name, a dash and the song title; a single take has no album name,
		// hence -Song.
		assertEquals("-Song", text(player, R.id.kmusic_title));
		player.findViewById(R.id.player_btn_play).performClick();
		// Play toggles: the first press pauses and swaps the icon to play, the second resumes.
		assertEquals("已暂停", text(player, R.id.kmusic_rectext));
		assertEquals(R.drawable.icon_music_play, shadowOf(((ImageView) player.findViewById(R.id.player_btn_play)).getDrawable()).getCreatedFromResId());
		player.findViewById(R.id.player_btn_play).performClick();
		assertEquals("正在播放", text(player, R.id.kmusic_rectext));
		player.findViewById(R.id.player_btn_close).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void playAnUploadWithTheOwnersGalleryAndCounts() {
		Store.User owner = owner();
		Store s = StubServers.state();
		synchronized (s) {
			for (String f : new String[] { "a.jpg", "b.jpg" }) {
				Store.Photo ph = new Store.Photo();
				ph.userid = owner.userid;
				ph.origname = f;
				ph.storedname = owner.userid + "_" + f;
				s.photos.add(ph);
			}
			// One flower row for song 1002 and one follow of the owner, so both counts show (1)
			// while ups stay (0).
			s.flowers.add(List.of(1, owner.userid, 1002));
			s.follows.add(List.of(2, owner.userid));
		}
		logInNewUser("fan");
		Player player = playUpload(owner, 1002);
		waitFor(() -> text(player, R.id.player_txt_flowercount).equals("(1)"));
		assertEquals("(0)", text(player, R.id.player_txt_upcount));
		assertEquals("(1)", text(player, R.id.player_txt_followcount));
		ViewFlipper gallery = player.findViewById(R.id.player_gallery);
		// Each of the owner's two photos becomes one flipper child.
		waitFor(() -> gallery.getChildCount() == 2);
		assertTrue(gallery.isFlipping());
		player.findViewById(R.id.player_btn_close).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void flowerAndUpOncePerSong() {
		Store.User owner = owner();
		synchronized (StubServers.state()) {
			// A flower given before the fan arrives makes the count start at (1).
			StubServers.state().flowers.add(List.of(1, owner.userid, 1003));
		}
		logInNewUser("fan");
		Player player = playUpload(owner, 1003);
		waitFor(() -> text(player, R.id.player_txt_flowercount).equals("(1)"));
		player.findViewById(R.id.player_btn_flower).performClick();
		waitFor(() -> text(player, R.id.player_txt_flowercount).equals("(2)"));
		// A second flower on the same song is refused with a toast, and the count stays.
		player.findViewById(R.id.player_btn_flower).performClick();
		waitFor(() -> player.getString(R.string.error_flower_redo).equals(lastToast()));
		assertEquals("(2)", text(player, R.id.player_txt_flowercount));

		player.findViewById(R.id.player_btn_up).performClick();
		waitFor(() -> text(player, R.id.player_txt_upcount).equals("(1)"));
		player.findViewById(R.id.player_btn_up).performClick();
		waitFor(() -> player.getString(R.string.error_up_redo).equals(lastToast()));
		assertEquals("(1)", text(player, R.id.player_txt_upcount));
	}

	@Test
	public void followAndUnfollowTheOwner() {
		Store.User owner = owner();
		Store.User fan = logInNewUser("fan");
		Player player = playUpload(owner, 1004);
		waitFor(() -> text(player, R.id.player_txt_followcount).equals("(0)"));
		player.findViewById(R.id.player_btn_follow).performClick();
		// The label flips at once, before the store holds the follow.
		assertEquals("取消关注", text(player, R.id.player_txt_follow));
		waitFor(() -> player.getString(R.string.message_userhome_follow_complete).equals(lastToast()));
		assertTrue(follows(fan, owner));
		player.findViewById(R.id.player_btn_follow).performClick();
		assertEquals("关注", text(player, R.id.player_txt_follow));
		waitFor(() -> !follows(fan, owner));
	}

	private static boolean follows(Store.User from, Store.User to) {
		synchronized (StubServers.state()) {
			// Follows are stored as [follower, followed] pairs.
			return StubServers.state().follows.contains(List.of(from.userid, to.userid));
		}
	}

	@Test
	public void sayHelloToTheOwner() {
		Store.User owner = owner();
		Store.User fan = logInNewUser("fan");
		Player player = playUpload(owner, 1005);
		player.findViewById(R.id.player_btn_hello).performClick();
		waitFor(() -> player.getString(R.string.message_userhome_hello_complete).equals(lastToast()));
		synchronized (StubServers.state()) {
			// The hello is looked up as the first store message to this owner.
			Store.Message m = StubServers.state().messages.stream().filter(x -> x.receiverid == owner.userid).findFirst().get();
			assertEquals(fan.userid, m.senderid);
			assertEquals(11, m.msgtype);
			assertEquals("你好", m.message);
		}
	}

	@Test
	public void playAnAlbumSongBySong() {
		Store.User owner = owner();
		MusicContext first = upload(owner, 1001), second = upload(owner, 1002);
		Store.Album a = new Store.Album();
		// 1000 plus the owner id gives each owner's album its own id.
		a.ablumid = 1000 + owner.userid;
		a.userid = owner.userid;
		a.name = "精选";
		a.items.addAll(List.of(1001, 1002));
		synchronized (StubServers.state()) {
			StubServers.state().albums.add(a);
		}
		logInNewUser("fan");
		// as UserHome.onPlayAblum builds it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Player.class);
		Bundle bundle = new Bundle();
		bundle.putLong("ablumid", a.ablumid);
		bundle.putString("ablumname", a.name);
		bundle.putInt("userid", owner.userid);
		intent.putExtras(bundle);
		Player player = play(intent);
		// The first album song plays first, titled after the album.
		assertEquals("精选-" + first.title, text(player, R.id.kmusic_title));
		// 7 s of looper time passes the end of the 6 s first track, so Player moves to the second
		// song.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
		waitFor(() -> text(player, R.id.kmusic_title).equals("精选-" + second.title) && PLAYING.equals(text(player, R.id.kmusic_rectext)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
		// Another 7 s ends the last track; Player then shows the ended status and keeps the last
		// title.
		waitFor(() -> "已结束".equals(text(player, R.id.kmusic_rectext)));
		assertEquals("精选-" + second.title, text(player, R.id.kmusic_title));
	}

	@Test
	public void closeReturnsWhenNothingPlays() {
		Store.User owner = owner();
		logInNewUser("fan");
		// an album without songs: nothing ever starts playing
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Player.class);
		// 99999 names no album in the store.
		intent.putExtra("ablumid", 99999L);
		intent.putExtra("userid", owner.userid);
		Player empty = Robolectric.buildActivity(Player.class, intent).setup().get();
		// Waits for the gallery to fill, which happens even though no song plays.
		waitFor(() -> ((ViewFlipper) empty.findViewById(R.id.player_gallery)).getChildCount() > 0);
		empty.findViewById(R.id.player_btn_close).performClick();
		assertTrue(empty.isFinishing());

		// a stream whose setDataSource fails
		MusicContext mc = upload(owner, 1001);
		// setDataSource on the upload's path now throws an IOException, so playback never starts.
		ShadowMediaPlayer.addException(DataSource.toDataSource(mc.getUploadMusicPath(String.valueOf(owner.userid))), new IOException("unreachable"));
		Player failed = Robolectric.buildActivity(Player.class, songIntent(mc, owner.userid)).setup().get();
		waitFor(() -> ((ViewFlipper) failed.findViewById(R.id.player_gallery)).getChildCount() > 0);
		failed.findViewById(R.id.player_btn_close).performClick();
		// Close still finishes the screen with no player prepared.
		assertTrue(failed.isFinishing());
	}
}
