package com.dalrotro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.dalrotro.AppTestCase;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;

import stubserver.StubServers;

public class MainDownloadTest extends AppTestCase {

	@Test
	public void downloadFromMostDownloadedThenSing() {
		Main main = Robolectric.buildActivity(Main.class, new Intent("com.dalrotro.activities.Main")).setup().get();
		main.findViewById(R.id.text3).performClick();
		ListView best = main.findViewById(R.id.bestmusic);
		waitFor(() -> SelectMusicTest.row(best, "海边的风") != null);
		int before = StubServers.state().music.get(1002).downloads;

		SelectMusicTest.touch(SelectMusicTest.row(best, "海边的风").findViewById(R.id.doaction), 0);
		waitFor(() -> SelectMusicTest.dialogText().equals("歌曲下载完成，您要进行什么操作？"));
		MusicContext mc = SelectMusicTest.song(1002, "海边的风", "白雪");
		assertTrue(new File(mc.getMusicPath()).length() > 0);
		assertTrue(new File(mc.getLyricPath()).length() > 0);
		assertEquals(before + 1, StubServers.state().music.get(1002).downloads);

		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_buttons_2_ok).performClick();
		SelectMusicTest.sings(main, 1002);
	}
}
