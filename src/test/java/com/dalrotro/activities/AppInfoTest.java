/*
 * Tests the info screens reached from the main screen's logo menu, using Robolectric. Each test
 * logs a user in with MessagesTest.logIn, builds the screen under test and clicks its views. It
 * then checks the intents that were started, the toasts shown and the stub server's state. The
 * feedback and share flows reach the stub servers over the network, so their tests use waitFor to
 * wait for the result.
 */
package com.dalrotro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.dalrotro.AppTestCase;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.util.NetUtil;

import stubserver.Store;
import stubserver.StubServers;

public class AppInfoTest extends AppTestCase {

	/**
	 * Builds the screen from an explicit intent for its own class and runs setup(), which takes it
	 * through create, start and resume so its views are ready for clicks.
	 */
	private static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	@Test
	public void logoMenuOpensAboutNotesFeedbackAndShare() {
		MessagesTest.logIn("info_menu", "阿信");
		Main main = Robolectric.buildActivity(Main.class, new Intent("com.dalrotro.activities.Main")).setup().get();
		main.findViewById(R.id.main_menu_klogo).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertEquals("v:1.0(1)", ((TextView) menu.findViewById(R.id.appinfo_version)).getText().toString());
		ListView lv = menu.findViewById(R.id.appmenu_list);
		List<String> opened = new ArrayList<>();
		// Clicks each menu row in adapter order and records the activity each one started, so the
		// list comparison below also checks the order of the four rows.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			lv.getAdapter().getView(i, null, lv).findViewById(R.id.messagecontent).performClick();
			opened.add(shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
		}
		assertEquals(List.of("com.dalrotro.activities.AppInfoAbout", "com.dalrotro.activities.AppInfoNote",
				"com.dalrotro.activities.AddFeedback", "com.dalrotro.activities.AppInfoShared"), opened);

		AppInfoAbout about = open(AppInfoAbout.class);
		assertEquals("版本:v1.0", ((TextView) about.findViewById(R.id.appinfo_version)).getText().toString());
		AppInfoNote note = open(AppInfoNote.class);
		// Asks the note page's WebView for the last URL it loaded, then fetches that URL directly
		// to check that the stub server serves the note text.
		String url = shadowOf((WebView) note.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals("http://203.0.113.10/kcity/web/note.html", url);
		assertTrue(NetUtil.getJSONString(url).contains("K城使用说明"));
	}

	/**
	 * Opens the feedback page, types the text and presses send, then returns the page so callers
	 * can check whether it finished.
	 */
	private AddFeedback feedback(String text) {
		AddFeedback page = open(AddFeedback.class);
		((EditText) page.findViewById(R.id.appinfo_edit)).setText(text);
		page.findViewById(R.id.appinfo_feedback).performClick();
		return page;
	}

	@Test
	public void feedbackReachesTheServer() {
		int userid = MessagesTest.logIn("info_fb", "阿信").userid;
		AddFeedback page = feedback("希望多加些老歌");
		assertTrue(page.isFinishing());
		// Sending happens asynchronously, so the test waits for the success toast before it reads
		// the server log.
		waitFor(() -> page.getString(R.string.addfeedbacksuccess).equals(lastToast()));
		Store s = StubServers.state();
		// Holds the store's lock while scanning its log, as the other tests do when they read or
		// change the store.
		synchronized (s) {
			assertTrue(s.log.stream().anyMatch(l -> l.startsWith("set_user_add_feedback ") && l.contains("userid=" + userid)
					&& l.contains("comment=希望多加些老歌")));
		}
	}

	@Test
	public void emptyFeedbackAsksForContent() {
		MessagesTest.logIn("info_empty", "阿信");
		// The log size is recorded first, so the last assertion proves that empty feedback sent no
		// request at all.
		int logged = StubServers.state().log.size();
		AddFeedback page = feedback("");
		assertEquals(page.getString(R.string.requestfeedbackcontent), lastToast());
		assertFalse(page.isFinishing());
		assertEquals(logged, StubServers.state().log.size());
	}

	/**
	 * Opens the share page and waits until its text box shows the share text the stub server
	 * holds, because the page fills the box after it opens.
	 */
	private AppInfoShared share() {
		AppInfoShared page = open(AppInfoShared.class);
		EditText text = page.findViewById(R.id.appinfo_edit);
		waitFor(() -> text.getText().toString().equals(StubServers.state().shareText));
		return page;
	}

	@Test
	public void shareBySmsCarriesTheServerText() {
		MessagesTest.logIn("info_sms", "阿信");
		AppInfoShared page = share();
		page.findViewById(R.id.usershared_sms).performClick();
		Intent sms = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals(StubServers.state().shareText, sms.getStringExtra("sms_body"));
	}

	@Test
	public void shareToWeiboPostsTheText() {
		MessagesTest.logIn("info_weibo", "阿信");
		AppInfoShared page = share();
		page.findViewById(R.id.usershared_weibo).performClick();
		// Passes once the success toast appears.
		waitFor(() -> page.getString(R.string.sharedsuccess).equals(lastToast()));
	}
}
