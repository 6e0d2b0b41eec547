/*
 * Tests the song search results screen. It covers paging as the list is dragged, loading one page
 * at a time, asking again for a page that failed, an empty result, and removing the files of a
 * download that failed or was cancelled. Songs and files are added to the stub server's store
 * under its lock. Some tests add their own handlers to the stub HTTP server, reached by
 * reflection, to break or hold back a response. Helpers from SelectMusicTest find rows, touch
 * their buttons and build the MusicContext that gives the local file paths.
 */
package com.dalrotro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import com.dalrotro.AppTestCase;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;

import stubserver.Store;
import stubserver.StubServers;

public class FindMusicResultTest extends AppTestCase {

	/**
	 * Puts the song into the store's music map under its id, replacing any entry with the same id,
	 * while holding the store's lock as the other writers do.
	 */
	static void addSong(int id, String name, String singer) {
		Store s = StubServers.state();
		synchronized (s) {
			Store.Music m = new Store.Music();
			m.musicid = id;
			m.musicname = name;
			m.singername = singer;
			s.music.put(id, m);
		}
	}

	/** Opened with the intent SelectMusic's title search builds. */
	static FindMusicResult find(String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindMusicResult.class);
		intent.putExtra("type", SelectMusic.FIND_BY_TITLE);
		intent.putExtra("where", title);
		return Robolectric.buildActivity(FindMusicResult.class, intent).setup().get();
	}

	/** A slow finger drag from the bottom of the list to its top, released where it stops. */
	static void dragUp(ListView lv) {
		// Each move comes 100 ms after the last and 20 px further up. After the release, the main
		// looper runs one second of queued work so that scroll callbacks and page loads can go
		// ahead.
		long t = SystemClock.uptimeMillis();
		int x = lv.getWidth() / 2, bottom = lv.getHeight() - 5;
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0));
		for (int y = bottom; y > 5; y -= 20)
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t += 100, MotionEvent.ACTION_MOVE, x, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t += 1000, MotionEvent.ACTION_UP, x, 5, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** The song's row after a search for its title, with its lyric (and no backing track) on the server. */
	static ListView songWithLyricOnly(int id, String name) {
		addSong(id, name, "测试");
		Store s = StubServers.state();
		synchronized (s) {
			// The lyric's folder is the id's last two digits, zero-padded, so id 2007 gives
			// aichang_lyric/07/2007.krc. No backing-track file is stored unless a test serves one
			// itself.
			s.files.put(String.format("aichang_lyric/%02d/%d.krc", id % 100, id), "[0,1000]<0,1000,0>啊".getBytes());
		}
		ListView lv = find(name).findViewById(R.id.findmusic_list);
		waitFor(() -> SelectMusicTest.row(lv, name) != null);
		return lv;
	}

	@Test
	public void pagesThroughResults() {
		for (int i = 1; i <= 25; i++)
			addSong(3000 + i, "练习曲" + i, "练习生");
		FindMusicResult r = find("练习曲");
		ListView lv = r.findViewById(R.id.findmusic_list);
		waitFor(() -> lv.getAdapter() != null && lv.getChildCount() > 0);
		// rows plus the loading footer
		assertEquals(21, lv.getAdapter().getCount());
		// Drags until position 20, the footer, is visible, which brings the next page: 25 songs
		// give 20 + 5 rows plus the footer, 26 items.
		do
			dragUp(lv);
		while (lv.getLastVisiblePosition() < 20);
		waitFor(() -> lv.getAdapter().getCount() == 26);
		do
			dragUp(lv);
		while (lv.getLastVisiblePosition() < 25);
		// A third load finds nothing and shows the no-more-data toast.
		waitFor(() -> r.getString(R.string.not_more_data).equals(lastToast()));
		assertEquals(26, lv.getAdapter().getCount());
	}

	@Test
	public void onePageLoadsAtATimeAndAFailedOneIsAskedForAgain() throws Exception {
		for (int i = 1; i <= 45; i++)
			addSong(3100 + i, "快翻" + i, "练习生");
		FindMusicResult r = find("快翻");
		ListView lv = r.findViewById(R.id.findmusic_list);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 21);
		// a second scroll to the end while the next page loads asks for no other page
		r.onScroll(lv, 0, 21, 21);
		r.onScrollStateChanged(lv, OnScrollListener.SCROLL_STATE_IDLE);
		r.onScrollStateChanged(lv, OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> lv.getAdapter().getCount() >= 41);
		// The pause and the idle give a duplicate request time to arrive; the count must stay at
		// 41, which is 40 rows plus the footer.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(41, lv.getAdapter().getCount());
		// the search script answers the next page with a broken body once
		HttpServer http = (HttpServer) ReflectionHelpers.getStaticField(StubServers.class, "http");
		String script = "/kcity/web/get_music_by_title.php";
		AtomicBoolean broken = new AtomicBoolean();
		// The handler removes itself on its first call, so only one request gets the one-byte
		// body. It reads the request body before it answers.
		http.createContext(script, ex -> {
			http.removeContext(script);
			ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(200, 1);
			ex.getResponseBody().write('x');
			ex.close();
			broken.set(true);
		});
		// The private footer view is read by reflection; it is expected to be hidden once the
		// broken page fails.
		View footer = ReflectionHelpers.getField(r, "m_loadMoreView");
		r.onScroll(lv, 0, 41, 41);
		r.onScrollStateChanged(lv, OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> broken.get() && footer.getVisibility() == View.GONE);
		// Scrolling to the end again asks for the same page, and this time it works: 45 songs fill
		// 40 + 5 rows plus the footer, 46 items.
		r.onScroll(lv, 0, 41, 41);
		r.onScrollStateChanged(lv, OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> lv.getAdapter().getCount() == 46);
	}

	@Test
	public void searchFindsNothing() {
		FindMusicResult r = find("没有这首歌");
		waitFor(() -> r.getString(R.string.not_find_musicdata).equals(lastToast()));
		assertEquals("没有这首歌", ((TextView) r.findViewById(R.id.findmusic_title)).getText().toString());
		// With no results the list still holds one item.
		assertEquals(1, ((ListView) r.findViewById(R.id.findmusic_list)).getAdapter().getCount());
	}

	@Test
	public void failedDownloadLeavesNoFiles() {
		ListView lv = songWithLyricOnly(2007, "断线");
		// Touches the row's action button, which starts a download with a progress dialog; with no
		// backing track served, the download is expected to fail.
		SelectMusicTest.touch(SelectMusicTest.row(lv, "断线").findViewById(R.id.doaction), 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		assertEquals(lv.getContext().getString(R.string.error_download_net_music_error), lastToast());
		MusicContext mc = SelectMusicTest.song(2007, "断线", "测试");
		// Neither the music file nor the lyric may be left behind after the failure.
		assertFalse(new File(mc.getMusicPath()).exists());
		assertFalse(new File(mc.getLyricPath()).exists());
	}

	@Test
	public void cancelledDownloadRemovesItsFiles() throws Exception {
		// the backing track's server (a context added to the stand-in's web server) sends 2 KB of 8 KB, then
		// waits until the test lets it go on
		CountDownLatch go = new CountDownLatch(1);
		Field f = StubServers.class.getDeclaredField("http");
		f.setAccessible(true);
		HttpServer http = (HttpServer) f.get(null);
		// The path follows the same folder pattern, so 2099 gives 99/2099.mp3. The header declares
		// 8192 bytes but only 2048 are sent before the latch, so the download stays partial. An
		// interrupted wait or a closed connection just ends the handler without error.
		http.createContext("/aichang_media/99/2099.mp3", ex -> {
			try (OutputStream out = ex.getResponseBody()) {
				ex.sendResponseHeaders(200, 8192);
				out.write(new byte[2048]);
				out.flush();
				go.await();
				out.write(new byte[6144]);
			} catch (InterruptedException | IOException e) {
			}
		});
		ListView lv = songWithLyricOnly(2099, "慢歌");
		MusicContext mc = SelectMusicTest.song(2099, "慢歌", "测试");
		SelectMusicTest.touch(SelectMusicTest.row(lv, "慢歌").findViewById(R.id.doaction), 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Both files having bytes shows that the download is under way before it is cancelled.
		waitFor(() -> new File(mc.getMusicPath()).length() > 0 && new File(mc.getLyricPath()).length() > 0);

		// The order is: cancel, run the looper so the cancel is handled, then release the server
		// so the rest of the bytes arrive after the cancel. The files must still be removed.
		progress.cancel();
		ShadowLooper.idleMainLooper();
		go.countDown();
		waitFor(() -> lv.getContext().getString(R.string.error_download_cancel).equals(lastToast()));
		assertFalse(progress.isShowing());
		assertFalse(new File(mc.getMusicPath()).exists());
		assertFalse(new File(mc.getLyricPath()).exists());
	}
}
