package com.dalrotro.activities;

import static com.dalrotro.activities.SelfHomeTest.album;
import static com.dalrotro.activities.SelfHomeTest.as;
import static com.dalrotro.activities.SelfHomeTest.items;
import static com.dalrotro.activities.SelfHomeTest.count;
import static com.dalrotro.activities.SelfHomeTest.login;
import static com.dalrotro.activities.SelfHomeTest.page;
import static com.dalrotro.activities.SelfHomeTest.row;
import static com.dalrotro.activities.SelfHomeTest.started;
import static com.dalrotro.activities.SelfHomeTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.dalrotro.AppTestCase;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.util.StorageUitl;

import stubserver.StubServers;

public class AblumTest extends AppTestCase {

	/** My home's intent for the add button (page 3) or for the first album's edit icon. */
	private static Intent fromSelfHome(boolean edit) {
		StorageUitl.createMusicStorageDirectory();
		SelfHome home = Robolectric.buildActivity(SelfHome.class).setup().get();
		waitFor(() -> count(page(home, 1)) > 0);
		if (edit) {
			waitFor(() -> count(page(home, 2)) == 1);
			row(page(home, 2), 0).findViewById(R.id.doedit).performClick();
		} else {
			home.findViewById(R.id.text3).performClick();
			home.findViewById(R.id.userself_btn_addalbum).performClick();
		}
		return started(home);
	}

	private static void press(ListView list, int i) {
		row(list, i).findViewById(R.id.ablum_action).performClick();
	}

	@Test
	public void addMakesAnAlbumAnotherUserSees() {
		int me = login("albumadder");
		upload(me, 1001, 1002, 1003);
		AblumAdd add = Robolectric.buildActivity(AblumAdd.class, fromSelfHome(false)).setup().get();
		ListView list = add.findViewById(R.id.addablum_uploadlist);
		assertEquals(3, count(list));
		View ok = add.findViewById(R.id.addablum_ok);

		row(list, 0).findViewById(R.id.addablum_list_checkbox).performClick();
		ok.performClick();
		assertEquals("no name", add.getString(R.string.requestablumname), lastToast());
		((EditText) add.findViewById(R.id.addablum_name)).setText("旅途");
		ok.performClick();
		assertEquals("one song", add.getString(R.string.requestmusiccount), lastToast());
		assertFalse(add.isFinishing());

		row(list, 2).findViewById(R.id.addablum_list_checkbox).performClick();
		ok.performClick();
		waitFor(add::isFinishing);
		assertEquals(add.getString(R.string.addablumsuccess), lastToast());
		assertEquals(2, items(me).size());

		as(StubServers.state().addUser("albumlooker", "pw", "albumlooker").userid, "albumlooker");
		UserHome theirs = UserHomeTest.open(me, "albumadder");
		ListView albums = page(theirs, 1);
		waitFor(() -> count(albums) == 1);
		assertEquals("旅途", ((TextView) row(albums, 0).findViewById(R.id.maintitle)).getText().toString());
	}

	@Test
	public void editMovesSongsInAndOutKeepingTwo() {
		int me = login("albumeditor");
		upload(me, 1001, 1002, 1003);
		album(me, "雨季", 1001, 1002);
		AblumEdit edit = Robolectric.buildActivity(AblumEdit.class, fromSelfHome(true)).setup().get();
		assertEquals("《雨季》", ((TextView) edit.findViewById(R.id.editablum_title)).getText().toString());
		ListView in = edit.findViewById(R.id.ablum_list_reduce), out = edit.findViewById(R.id.ablum_list_add);
		waitFor(() -> count(in) == 2 && count(out) == 1);

		press(in, 0);
		assertEquals("two at least", edit.getString(R.string.error_ablumedit_musictoofew), lastToast());
		assertEquals(2, count(in));

		edit.findViewById(R.id.editablum_addmusic).performClick();
		assertEquals(View.VISIBLE, out.getVisibility());
		press(out, 0);
		assertEquals(3, count(in));
		waitFor(() -> items(me).contains(1003));

		edit.findViewById(R.id.editablum_delmusic).performClick();
		assertEquals(View.VISIBLE, in.getVisibility());
		press(in, 0);
		assertEquals(1, count(out));
		waitFor(() -> items(me).equals(List.of(1002, 1003)));
	}

	@Test
	public void detailListsTheirAlbumAndPlaysIt() {
		int owner = StubServers.state().addUser("albumowner", "pw", "albumowner").userid;
		upload(owner, 1003, 1004);
		int id = album(owner, "城市", 1003, 1004);
		login("albumguest");
		Intent intent = UserHomeTest.albumChoice(UserHomeTest.open(owner, "albumowner"), R.id.dialog_btn_buttons_2_cancel);
		AblumDetail detail = Robolectric.buildActivity(AblumDetail.class, intent).setup().get();
		assertEquals("《城市》", ((TextView) detail.findViewById(R.id.editablum_title)).getText().toString());
		ListView list = detail.findViewById(R.id.ablumdetail);
		waitFor(() -> count(list) == 2);

		press(list, 1);
		Intent one = started(detail);
		assertEquals(Player.class.getName(), one.getComponent().getClassName());
		MusicContext mc = one.getParcelableExtra("com.dalrotro.activities.Player");
		assertEquals(1004, mc.id);
		assertEquals("the owner's upload", 1, mc.online);
		assertEquals(owner, one.getIntExtra("userid", 0));

		detail.findViewById(R.id.ablumdetail_play).performClick();
		Intent all = started(detail);
		assertEquals(id, all.getLongExtra("ablumid", 0));
		assertEquals("城市", all.getStringExtra("ablumname"));
		assertEquals(owner, all.getIntExtra("userid", 0));
		assertNull(all.getParcelableExtra("com.dalrotro.activities.Player"));
	}
}
