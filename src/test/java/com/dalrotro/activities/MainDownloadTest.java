/*
 * Runs the download path end to end: Main's most-downloaded list is shown, song 1002 is downloaded
 * from its row, then sung in KMusic for about two seconds and the take decoded. The backing track
 * and lyric must land on the song's paths and the stub server's download count must rise by one.
 * The decoded recording must match the sung time within 0.25 s before PlayerTest plays the intent
 * KMusic started.
 */
package com.dalrotro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.prilelin.NativeMP3Decoder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.dalrotro.AppTestCase;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;

import stubserver.StubServers;

public class MainDownloadTest extends AppTestCase {

	@Test
	public void downloadFromMostDownloadedThenSingAndListen() {
		Main main = Robolectric.buildActivity(Main.class, new Intent("com.dalrotro.activities.Main")).setup().get();
		main.findViewById(R.id.text3).performClick();
		ListView best = main.findViewById(R.id.bestmusic);
		waitFor(() -> SelectMusicTest.row(best, "海边的风") != null);
		// Read before the download so the count can be compared afterwards.
		int before = StubServers.state().music.get(1002).downloads;

		SelectMusicTest.touch(SelectMusicTest.row(best, "海边的风").findViewById(R.id.doaction), 0);
		waitFor(() -> SelectMusicTest.dialogText().equals("歌曲下载完成，您要进行什么操作？"));
		MusicContext mc = SelectMusicTest.song(1002, "海边的风", "白雪");
		assertTrue(new File(mc.getMusicPath()).length() > 0);
		assertTrue(new File(mc.getLyricPath()).length() > 0);
		assertEquals(before + 1, StubServers.state().music.get(1002).downloads);

		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_buttons_2_ok).performClick();
		Intent sing = SelectMusicTest.sings(main, 1002);

		// the downloaded song plays, and the phone's microphone is heard for about two seconds
		ActivityController<KMusic> controller = Robolectric.buildActivity(KMusic.class, sing).setup();
		KMusic k = controller.get();
		// The total length in the progress text means the song has loaded; the sung time is
		// measured only from then.
		KMusicTest.play(() -> KMusicTest.progress(k).endsWith("/00:06"));
		long start = System.nanoTime();
		KMusicTest.play(() -> System.nanoTime() - start > 2000000000L);
		k.findViewById(R.id.kmusic_btn_complete).performClick();
		// Taken right after the complete tap, so it covers the two seconds plus the tap.
		double sung = (System.nanoTime() - start) / 1e9;
		KMusicTest.play(k::isFinishing);
		controller.pause().stop().destroy();
		Intent listen = shadowOf(k).getNextStartedActivity();
		assertEquals(Player.class.getName(), listen.getComponent().getClassName());

		NativeMP3Decoder decoder = new NativeMP3Decoder();
		// initAudioPlayer must return 1 for the take to be decoded.
		assertEquals(1, decoder.initAudioPlayer(mc.getRecordMp3Path(), 0));
		short[] buf = new short[4096];
		long decoded = 0;
		// Each call is given the 4096-sample buffer, and a count of zero or less ends the loop.
		for (int n; (n = decoder.getAudioBuf(buf, buf.length)) > 0;)
			decoded += n;
		// Samples divided by the sample rate give seconds; 96000 samples at 48000 Hz, for example,
		// give 2.0.
		double seconds = decoded / (double) decoder.getAudioSamplerate();
		decoder.closeAduioFile();
		assertEquals(sung, seconds, 0.25);

		PlayerTest.play(listen);
	}
}
