/*
 * Robolectric tests of the song picker: the hot list, the singer list with its letter index, title
 * search, downloading and the user's own songs, with StubServers supplying the songs and download
 * counts. The helpers find list rows by their shown text, send bare ACTION_DOWN touches (the row
 * buttons here act on the press), read the text of the latest dialog, and open FindMusicResult
 * from a started intent, waiting until its list has rows. sings checks that the next started
 * activity is KMusic and carries the expected song.
 */
package com.dalrotro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.dalrotro.AppTestCase;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;

import stubserver.StubServers;

public class SelectMusicTest extends AppTestCase {

	static SelectMusic open() {
		return Robolectric.buildActivity(SelectMusic.class, new Intent(RuntimeEnvironment.getApplication(), SelectMusic.class)).setup().get();
	}

	/** The list row showing this song title or singer name; null when no row shows it. */
	static View row(ListView lv, String title) {
		// Only attached children are scanned, so a song scrolled off screen is not found. Both a
		// song title id and a singer title id are tried, so one helper serves both lists, and the
		// first match wins.
		for (int i = 0; i < lv.getChildCount(); i++)
			for (int id : new int[] { R.id.maintitle, R.id.singer_list_tv_title }) {
				TextView t = lv.getChildAt(i).findViewById(id);
				if (t != null && title.equals(t.getText().toString()))
					return lv.getChildAt(i);
			}
		return null;
	}

	static void touch(View v, float y) {
		// Only a down event is sent, at x 1 and the given y relative to v, with no matching up.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// With no dialog or no content text this returns "", so waitFor keeps polling instead of
		// throwing.
		TextView t = d == null ? null : d.findViewById(R.id.dialog_contenttext);
		return t == null ? "" : t.getText().toString();
	}

	/**
	 * Only id, title and author are filled in, which is enough for the tests to ask for the music
	 * and lyric paths the app uses for that song.
	 */
	static MusicContext song(int id, String title, String author) {
		MusicContext mc = new MusicContext();
		mc.id = id;
		mc.title = title;
		mc.author = author;
		return mc;
	}

	/** Opens the screen the intent names, and waits for its song list. */
	static ListView results(Intent intent) {
		FindMusicResult r = Robolectric.buildActivity(FindMusicResult.class, intent).setup().get();
		ListView lv = r.findViewById(R.id.findmusic_list);
		// The wait requires both an adapter and at least one laid-out row, because row() reads
		// children.
		waitFor(() -> lv.getAdapter() != null && lv.getChildCount() > 0);
		return lv;
	}

	static Intent sings(Activity from, int musicid) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(KMusic.class.getName(), next.getComponent().getClassName());
		// The song travels as a MusicContext parcelable under SelectMusic.PAR_KEY.
		assertEquals(musicid, ((MusicContext) next.getParcelableExtra(SelectMusic.PAR_KEY)).id);
		return next;
	}

	@Test
	public void hotSongsAreTheRecommendedOnes() {
		ListView hot = open().findViewById(R.id.listmusic);
		waitFor(() -> hot.getChildCount() > 0);
		for (String t : new String[] { "晴天小调", "海边的风", "城市之光" })
			assertNotNull(t, row(hot, t));
		assertNull(row(hot, "夜空"));
	}

	@Test
	public void singersFromTheDatabaseIndexAndOpenOne() {
		SelectMusic a = open();
		ListView singers = a.findViewById(R.id.singer_list);
		waitFor(() -> singers.getChildCount() > 0);
		// The adapter count covers all singers, including those not on screen.
		assertEquals(20, singers.getAdapter().getCount());

		row(singers, "白雪").findViewById(R.id.singer_list_tv_title).performClick();
		Intent find = shadowOf(a).getNextStartedActivity();
		assertEquals(FindMusicResult.class.getName(), find.getComponent().getClassName());
		assertEquals(SelectMusic.FIND_BY_SINGER, find.getIntExtra("type", 0));
		assertEquals("白雪", find.getStringExtra("where"));
		ListView songs = results(find);
		// The adapter holds one entry beyond the songs, so a count of 3 means 2 songs for this
		// singer.
		assertEquals(2, songs.getAdapter().getCount() - 1);
		assertNotNull(row(songs, "海边的风"));
		assertNotNull(row(songs, "夜空"));

		// the index strip: "H" jumps to 韩红 (the 9th singer) and shows the letter
		LinearLayout strip = a.findViewById(R.id.singer_index_layout);
		assertEquals(27, strip.getChildCount());
		View letterH = strip.getChildAt(8);
		// The touch lands at the vertical middle of child 8, using y relative to the strip.
		touch(strip, letterH.getTop() + letterH.getHeight() / 2);
		// Position 8 at the top means the list scrolled to the ninth singer.
		waitFor(() -> singers.getFirstVisiblePosition() == 8);
		TextView bubble = a.findViewById(R.id.singer_current_index);
		assertEquals(View.VISIBLE, bubble.getVisibility());
		assertEquals("H", bubble.getText().toString());
		assertNotNull(row(singers, "韩红"));
	}

	@Test
	public void searchByTitle() {
		SelectMusic a = open();
		a.findViewById(R.id.btnFindMusic).performClick();
		// An empty search only shows a toast and starts nothing.
		assertEquals(a.getString(R.string.requestfindcontent), lastToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		((EditText) a.findViewById(R.id.textSearch)).setText(" 海 ");
		a.findViewById(R.id.btnFindMusic).performClick();
		Intent find = shadowOf(a).getNextStartedActivity();
		assertEquals(FindMusicResult.class.getName(), find.getComponent().getClassName());
		assertEquals(SelectMusic.FIND_BY_TITLE, find.getIntExtra("type", 0));
		assertEquals("海", find.getStringExtra("where"));
		ListView songs = results(find);
		assertEquals(1, songs.getAdapter().getCount() - 1);
		assertNotNull(row(songs, "海边的风"));
	}

	@Test
	public void downloadHotSongThenSing() {
		SelectMusic a = open();
		ListView hot = a.findViewById(R.id.listmusic);
		waitFor(() -> hot.getChildCount() > 0);
		// The download count is read before the tap so the test can prove exactly one increment.
		int before = StubServers.state().music.get(1001).downloads;
		touch(row(hot, "晴天小调").findViewById(R.id.doaction), 0);
		waitFor(() -> dialogText().equals("歌曲下载完成，您要进行什么操作？"));
		MusicContext mc = song(1001, "晴天小调", "阿木");
		assertTrue(new File(mc.getMusicPath()).length() > 0);
		assertTrue(new File(mc.getLyricPath()).length() > 0);
		assertEquals(before + 1, StubServers.state().music.get(1001).downloads);

		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_buttons_2_ok).performClick();
		sings(a, 1001);

		// a second tap finds the files and offers to sing without downloading
		touch(row(hot, "晴天小调").findViewById(R.id.doaction), 0);
		assertEquals("您已经下载过这首歌了，您要进行什么操作？", dialogText());
		assertEquals(before + 1, StubServers.state().music.get(1001).downloads);
	}

	@Test
	public void mySongsSingAndRemove() throws IOException {
		MusicContext mc = song(1003, "夜空", "白雪");
		// One byte in each of the music and lyric paths is enough for the song to count as
		// downloaded and appear in the user's own songs.
		for (String path : new String[] { mc.getMusicPath(), mc.getLyricPath() }) {
			new File(path).getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(path)) {
				out.write(1);
			}
		}
		SelectMusic a = open();
		// text3 switches listmusic to the user's own songs.
		a.findViewById(R.id.text3).performClick();
		ListView mine = a.findViewById(R.id.listmusic);
		waitFor(() -> row(mine, "夜空") != null);

		touch(row(mine, "夜空").findViewById(R.id.doaction), 0);
		sings(a, 1003);

		// The remove button is hidden until the row itself is touched.
		assertEquals(View.INVISIBLE, row(mine, "夜空").findViewById(R.id.doremove).getVisibility());
		View r = row(mine, "夜空");
		touch(mine, r.getTop() + r.getHeight() / 2);
		// Idling the main looper for one second runs the delayed work that shows the remove
		// button.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitFor(() -> row(mine, "夜空").findViewById(R.id.doremove).getVisibility() == View.VISIBLE);
		// Removing deletes both files before the call returns, while the row disappears later.
		touch(row(mine, "夜空").findViewById(R.id.doremove), 0);
		assertFalse(new File(mc.getMusicPath()).exists());
		assertFalse(new File(mc.getLyricPath()).exists());
		waitFor(() -> row(mine, "夜空") == null);
	}
}
