/*
 * Drives the KMusic recording screen under Robolectric with a six-second test song whose backing
 * track and lyric are copied from the stub server's data to the song's own paths before each test.
 * Each test opens the screen with the song parceled in its intent, then steps the main looper and
 * real time together through play() until a visible condition holds. State is read from the
 * progress text, the text the lyric views draw, the latest dialog and the take file on disk. Every
 * MediaPlayer the screen creates is collected in creation order.
 */
package com.dalrotro.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.dalrotro.AppTestCase;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.views.LyricView;

public class KMusicTest extends AppTestCase {

	private static final String DATA = "stubs/server/data/";
	/**
	 * Reused by every test; setUp fills id, title and author, and its path getters decide where
	 * the backing track, lyric, original and take live.
	 */
	private final MusicContext song = new MusicContext();
	/**
	 * Filled by the create listener in setUp in creation order; the guide test reads index 1 as
	 * the player the guide dialog starts.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Null until open() runs, which tearDown checks before cleaning up.
	 */
	private ActivityController<KMusic> controller;

	@Before
	public void setUp() throws IOException {
		// frames wait for the clock, so the song's clock moves only in play()
		ShadowChoreographer.setPaused(true);
		song.id = 1001;
		song.title = "晴天小调";
		song.author = "阿木";
		// Both copies use REPLACE_EXISTING, so a file an earlier test deleted or overwrote, such
		// as the lyric or backing track, is restored each time.
		copy(DATA + "aichang_media/01/1001.mp3", song.getMusicPath());
		copy(DATA + "aichang_lyric/01/1001.krc", song.getLyricPath());
		// The take's directory must exist before the screen starts writing the recording there.
		new File(song.getRecordMp3Path()).getParentFile().mkdirs();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() {
		// Tests that already destroyed the activity themselves are skipped, so the lifecycle is
		// not run twice.
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
	}

	private static void copy(String from, String to) throws IOException {
		// Creating the parent first lets the target sit in a directory that does not exist yet.
		new File(to).getParentFile().mkdirs();
		Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Opens KMusic as SelectMusic does. */
	private KMusic open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), KMusic.class);
		Bundle bundle = new Bundle();
		// The song travels as a Parcelable under the activity's full class name.
		bundle.putParcelable("com.dalrotro.activities.KMusic", song);
		intent.putExtras(bundle);
		// setup() takes the activity through create, start and resume, so playback and recording
		// can begin before open returns.
		controller = Robolectric.buildActivity(KMusic.class, intent).setup();
		return controller.get();
	}

	/** Runs the main looper and the clock in 20 ms steps until the condition holds. */
	static void play(BooleanSupplier done) {
		// The condition is checked before each step, so a condition already true costs no time;
		// the cap of 1500 steps of 20 ms gives about 30 seconds before the test fails with "timed
		// out".
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 1500);
			// Idling the looper by 20 ms advances Robolectric's clock and runs due tasks, while
			// the real sleep gives the app's background threads the same 20 ms of wall time.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The take as the encoder has written it so far. */
	private File take() {
		return new File(song.getRecordMp3Path());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String progress(KMusic k) {
		return text(k.getWindow().getDecorView(), R.id.kmusic_recodingtime);
	}

	/** The text a LyricView draws. */
	private static String lyric(KMusic k, int id) {
		final StringBuilder drawn = new StringBuilder();
		((LyricView) k.findViewById(id)).draw(new Canvas() {
			public void drawText(String text, float x, float y, Paint paint) {
				// Clearing before each append keeps only the last string drawn, so a view that
				// draws nothing yields the empty string.
				drawn.setLength(0);
				drawn.append(text);
			}
		});
		return drawn.toString();
	}

	private static Dialog dialog(String content) {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog must still be showing and carry exactly the given content; it is
		// returned so the caller can press its buttons.
		assertTrue(d.isShowing());
		assertEquals(content, text(d.getWindow().getDecorView(), R.id.dialog_contenttext));
		return d;
	}

	private static Object field(Object o, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass would throw NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private KMusic sing() {
		KMusic k = open();
		// The progress text ends in the total length once the song is loaded, and a non-empty take
		// shows the encoder has written; both hold before any effect or back key is tested.
		play(() -> progress(k).endsWith("/00:06") && take().length() > 0);
		return k;
	}

	@Test
	public void lyricLinesFollowTheSong() {
		KMusic k = open();
		// The ready counter reads 1 just before singing starts, at which point the first two lyric
		// lines are laid out.
		play(() -> text(k.getWindow().getDecorView(), R.id.kmusic_ready).equals("1"));
		assertEquals("晴天小调", lyric(k, R.id.kmusic_lyric1));
		assertEquals("阳光正好", lyric(k, R.id.kmusic_lyric2));
		// The first view moves on to the third line at two seconds while the second view still
		// holds the second line; at four seconds the second view empties, and the song's end
		// brings the completion dialog with a non-empty take.
		play(() -> lyric(k, R.id.kmusic_lyric1).equals("一起唱歌"));
		assertEquals("00:02/00:06", progress(k));
		assertEquals(View.INVISIBLE, k.findViewById(R.id.kmusic_ready).getVisibility());
		assertEquals("阳光正好", lyric(k, R.id.kmusic_lyric2));
		play(() -> lyric(k, R.id.kmusic_lyric2).isEmpty());
		assertEquals("00:04/00:06", progress(k));
		assertEquals("一起唱歌", lyric(k, R.id.kmusic_lyric1));
		play(() -> ShadowDialog.getLatestDialog() != null);
		dialog("亲，歌曲录制已经完成。\n\r您想进行什么操作？");
		assertTrue(take().length() > 0);
	}

	@Test
	public void effectsSetTheEqualizer() throws ReflectiveOperationException {
		KMusic k = sing();
		int[] buttons = { R.id.kmusic_effect_plaza, R.id.kmusic_effect_room, R.id.kmusic_effect_stage, R.id.kmusic_effect_normal };
		// Each row holds the five band levels, in millibels as Equalizer reports them, expected
		// after the button at the same index; the plaza button, for example, gives -200, 400,
		// 1000, 200 and -400.
		short[][] levels = { { -200, 400, 1000, 200, -400 }, { 1000, 600, -200, 600, 1000 }, { 800, 400, -400, 400, 1000 }, { 600, 0, 0, 0, 600 } };
		for (int i = 0; i < buttons.length; i++) {
			k.findViewById(buttons[i]).performClick();
			// the screen keeps its equalizer to itself (SDK 35's AudioEffect is not listed by Robolectric)
			Equalizer eq = (Equalizer) field(k, "m_Equalizer");
			short[] got = new short[5];
			// Bands 0 to 4 are read one by one; the short loop index matches getBandLevel's
			// parameter type.
			for (short b = 0; b < 5; b++)
				got[b] = eq.getBandLevel(b);
			assertArrayEquals(levels[i], got);
		}
	}

	@Test
	public void redoRestartsFromTheTop() {
		KMusic k = open();
		play(() -> lyric(k, R.id.kmusic_lyric1).equals("一起唱歌"));
		k.findViewById(R.id.kmusic_btn_redo).performClick();
		// The size is taken before confirming, so a take that starts over from nothing shows up as
		// its length dropping below it.
		long before = take().length();
		dialog("亲，您确定放弃当前的录音吗？").findViewById(R.id.dialog_btn_buttons_2_ok).performClick();
		// the take starts again from nothing
		play(() -> progress(k).startsWith("00:00/") && take().length() > 0 && take().length() < before);
		assertEquals("晴天小调", lyric(k, R.id.kmusic_lyric1));
		// past the first line again, the highlight goes on with the one thread it had
		play(() -> progress(k).startsWith("00:01/"));
		// One thread running startLyricEffect after the restart shows redo did not start a second
		// highlight thread.
		assertEquals(1, threadsOf(KMusic.class, "startLyricEffect"));
	}

	@Test
	public void guidePlaysTheOriginalThenRecordsAgain() throws IOException {
		KMusic k = open();
		play(() -> lyric(k, R.id.kmusic_lyric1).equals("一起唱歌"));
		// The backing player's position when the guide opens is the point the original should
		// resume from.
		int offset = players.get(0).getCurrentPosition();
		k.findViewById(R.id.kmusic_btn_lead).performClick();
		Dialog guide = ShadowDialog.getLatestDialog();
		assertEquals("晴天小调-阿木", text(guide.getWindow().getDecorView(), R.id.dialog_onlineplayer_content));
		// The second player created is the guide's; it must be playing at or past the offset, and
		// the original file on disk must match the full track from the stub data.
		play(() -> players.size() > 1 && players.get(1).isPlaying() && players.get(1).getCurrentPosition() >= offset);
		assertArrayEquals(Files.readAllBytes(new File(DATA + "aichang_media_full/01/1001.mp3").toPath()),
				Files.readAllBytes(new File(song.getMusicOriginalPath()).toPath()));
		int at = players.get(1).getCurrentPosition();
		// Less than one second past the offset shows the guide resumed at the current point, while
		// the backing player stays paused.
		assertTrue(at + " from " + offset, at < offset + 1000);
		assertFalse(players.get(0).isPlaying());
		// Confirming the guide restarts the take, so its length must fall below this size while
		// the progress returns to 00:00 and the backing track plays again.
		long paused = take().length();
		guide.findViewById(R.id.dialog_btn_buttons_1_ok).performClick();
		assertFalse(guide.isShowing());
		play(() -> progress(k).startsWith("00:00/") && take().length() > 0 && take().length() < paused);
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void backDeletesTheTake() throws InterruptedException {
		KMusic k = sing();
		File take = take();
		assertTrue(take.exists());
		k.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(k.isFinishing());
		controller.pause().stop().destroy();
		// The deletion is polled through play() rather than checked at once; a short real sleep
		// and a looper idle then let any late task run before checking that no activity was
		// started.
		play(() -> !take.exists());
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(k).getNextStartedActivity());
	}

	@Test
	public void deleteAtSongEndOpensNothingAndLeavesNoTake() throws InterruptedException {
		KMusic k = open();
		play(() -> ShadowDialog.getLatestDialog() != null);
		dialog("亲，歌曲录制已经完成。\n\r您想进行什么操作？").findViewById(R.id.dialog_btn_buttons_2_cancel).performClick();
		assertTrue(k.isFinishing());
		controller.pause().stop().destroy();
		// The half-second sleep and idle give any delayed start a chance to appear before
		// asserting that none happened and that the take is gone.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(k).getNextStartedActivity());
		assertFalse(take().exists());
	}

	@Test
	public void existingTakeAsksBeforeRecordingAgain() throws IOException {
		File take = take();
		// A take already on disk makes the screen ask first; the first open cancels and the file
		// keeps its bytes, and the second confirms so the new recording replaces them.
		Files.write(take.toPath(), "old take".getBytes());
		KMusic k = open();
		dialog("亲，录音已存在，确定要重新录制吗？").findViewById(R.id.dialog_btn_buttons_2_cancel).performClick();
		assertTrue(k.isFinishing());
		controller.pause().stop().destroy();
		assertEquals("old take", new String(Files.readAllBytes(take.toPath())));

		KMusic again = open();
		dialog("亲，录音已存在，确定要重新录制吗？").findViewById(R.id.dialog_btn_buttons_2_ok).performClick();
		play(() -> progress(again).endsWith("/00:06") && take.length() > 0);
		assertFalse("old take".equals(new String(Files.readAllBytes(take.toPath()))));
	}

	@Test
	public void missingLyricIsToldAndTheSongStillRecords() {
		// Only the lyric is removed, so recording still runs to a non-empty take while the lyric
		// view draws nothing.
		new File(song.getLyricPath()).delete();
		KMusic k = sing();
		assertEquals(k.getString(R.string.error_kmusic_lyricinvalid), lastToast());
		assertEquals(View.INVISIBLE, k.findViewById(R.id.kmusic_ready).getVisibility());
		assertEquals("", lyric(k, R.id.kmusic_lyric1));
	}

	@Test
	public void unreadableBackingTrackIsToldAndCloses() throws IOException {
		// Text bytes in place of the MP3 make the backing track unreadable; the screen must finish
		// without creating a take.
		Files.write(new File(song.getMusicPath()).toPath(), "not an mp3".getBytes());
		KMusic k = open();
		play(k::isFinishing);
		assertEquals(k.getString(R.string.error_kmusic_mp3invalid), lastToast());
		assertFalse(take().exists());
	}
}
