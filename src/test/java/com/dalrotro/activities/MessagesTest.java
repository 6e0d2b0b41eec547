/*
 * Tests of the message center and the per-sender conversation screen. Messages either come through
 * Main's poll from the store or are written straight into the local message table. The tests check
 * grouping by sender, read flags, deletion, replies through the sender's home, and how a city
 * notice opens. send adds to the store, insert and count open the local database, and conversation
 * starts MessageListByUser and waits for its adapter. Rows are built through getView so their
 * click and touch handlers can be driven directly.
 */
package com.dalrotro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.dalrotro.AppTestCase;
import com.dalrotro.config.Preferences;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.util.DatabaseHelper;
import com.dalrotro.views.MessageCenterView;

import stubserver.Store;
import stubserver.StubServers;

public class MessagesTest extends AppTestCase {

	/** Registers a user on the stand-in and saves it as the logged-in user. */
	static Store.User logIn(String account, String nick) {
		// Account and password are saved as given, so the saved login matches the store record.
		Store.User u = StubServers.state().addUser(account, "123456", nick);
		Context ctx = RuntimeEnvironment.getApplication();
		Preferences.Set(ctx, "account", account);
		Preferences.Set(ctx, "password", "123456");
		Preferences.Set(ctx, "userid", String.valueOf(u.userid));
		Preferences.Set(ctx, "nickname", nick);
		return u;
	}

	private static void send(Store.User from, Store.User to, String text) {
		Store s = StubServers.state();
		synchronized (s) {
			Store.Message m = new Store.Message();
			m.senderid = from.userid;
			m.receiverid = to.userid;
			m.msgtype = 11;
			m.message = text;
			m.geo = "";
			// Adding the list size keeps build times distinct and rising within one second: with
			// three messages already stored, the next gets now + 3.
			m.buildtime = System.currentTimeMillis() / 1000 + s.messages.size();
			s.messages.add(m);
		}
	}

	/** A row as Main's polls store it: messages with their sender, notices with sender "" and a url. */
	private static long insert(int senderid, String sender, int msgtype, String msg, int receiverid, long buildtime) {
		// Uses the same database name and version 4 as count, so both see the same table.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "message", null, 4).getWritableDatabase();
		db.execSQL("INSERT INTO message (senderid,sender,geo,msgtype,buildtime,msg,receiverid,url) VALUES (?,?,?,?,?,?,?,?);",
				new Object[] { senderid, sender, "", msgtype, buildtime, msg, receiverid, "" });
		// execSQL returns nothing, so the new row's id is read back as the largest _id, which
		// holds while only this thread inserts.
		Cursor c = db.rawQuery("SELECT max(_id) FROM message", null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		db.close();
		return id;
	}

	private static int count(String where, String... args) {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "message", null, 4).getWritableDatabase();
		// Only the where text is concatenated; values go through the bound args.
		Cursor c = db.rawQuery("SELECT _id FROM message WHERE " + where, args);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	private static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i, null, lv);
	}

	private static void touch(View v) {
		// A bare ACTION_DOWN at (0, 0); the delete controls act on the down touch itself.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	private static MessageListByUser conversation(Intent opened) {
		MessageListByUser list = Robolectric.buildActivity(MessageListByUser.class, opened).setup().get();
		ListView lv = list.findViewById(R.id.message_list);
		// The adapter is only set once rows are read, so waiting for it lets row() find items.
		waitFor(() -> lv.getAdapter() != null);
		return list;
	}

	@Test
	public void centerGroupsPolledMessagesBySender() {
		Store.User a = StubServers.state().addUser("msg_a", "123456", "阿甲");
		Store.User b = logIn("msg_b", "阿乙");
		// the city notice is already seen, so the badge counts these two messages only
		Preferences.Set(RuntimeEnvironment.getApplication(), "noticeid", "1");
		send(a, b, "晚上好");
		send(a, b, "来唱歌吗");
		Main main = Robolectric.buildActivity(Main.class, new Intent("com.dalrotro.activities.Main")).setup().get();
		TextView badge = main.findViewById(R.id.messagecount);
		// The badge reaches 2 only after Main's poll has fetched both messages.
		waitFor(() -> badge.getText().toString().equals("2"));
		assertEquals(View.VISIBLE, badge.getVisibility());

		main.findViewById(R.id.messagebg).performClick();
		Dialog center = ShadowDialog.getLatestDialog();
		assertEquals("msg_b", ((TextView) center.findViewById(R.id.messagecenter_username)).getText().toString());
		ListView lv = center.findViewById(R.id.messagecenter_msglist);
		waitFor(() -> lv.getAdapter() != null);
		// Both messages collapse into one group for their sender.
		assertEquals(1, lv.getAdapter().getCount());
		View group = row(lv, 0);
		assertEquals("来自 阿甲 的消息", ((TextView) group.findViewById(R.id.maintitle)).getText().toString());
		assertEquals(View.VISIBLE, group.findViewById(R.id.newmessage).getVisibility());
		// The group's content opens the conversation filtered by sender name through the where
		// extra.
		group.findViewById(R.id.messagecontent).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageListByUser.class.getName(), opened.getComponent().getClassName());
		assertEquals("阿甲", opened.getStringExtra("where"));
		// The conversation lists each message of the group, two here.
		assertEquals(2, ((ListView) conversation(opened).findViewById(R.id.message_list)).getAdapter().getCount());

		// the group's delete icon drops every message of that sender
		touch(row(lv, 0).findViewById(R.id.doaction));
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(0, count("sender=?", "阿甲"));
	}

	@Test
	public void centerShowsEachSendersNewestMessageAndOneTapOpensSettings() {
		Store.User b = logIn("newest_b", "阿辛");
		// Two senders with build times 1000 and 1500; the third row, at 2000, later makes the
		// first sender the newest.
		insert(81, "阿壬", 11, "早先的", b.userid, 1000);
		insert(82, "阿癸", 11, "中间的", b.userid, 1500);
		// the first one is read, then a newer one comes
		MessageListByUser list = conversation(new Intent(RuntimeEnvironment.getApplication(), MessageListByUser.class).putExtra("where", "阿壬"));
		// Opening a row marks it read and goes to the sender's home.
		row(list.findViewById(R.id.message_list), 0).findViewById(R.id.messagecontent).performClick();
		assertEquals(UserHome.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// A newer unread row from the same sender puts that sender first in the center, with the
		// new mark again.
		insert(81, "阿壬", 11, "新来的", b.userid, 2000);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The center is built on a plain activity, so the settings touch's started intent can be
		// read from it alone.
		MessageCenterView.buildView(a, a);
		Dialog center = ShadowDialog.getLatestDialog();
		ListView lv = center.findViewById(R.id.messagecenter_msglist);
		waitFor(() -> lv.getAdapter() != null);
		View newest = row(lv, 0);
		assertEquals("来自 阿壬 的消息", ((TextView) newest.findViewById(R.id.maintitle)).getText().toString());
		assertEquals(View.VISIBLE, newest.findViewById(R.id.newmessage).getVisibility());

		View setting = center.findViewById(R.id.message_btn_setting);
		touch(setting);
		// Down then up: the settings button acts once on the pair, which the null next intent
		// checks.
		setting.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("com.dalrotro.activities.UserInfo", shadowOf(a).getNextStartedActivity().getAction());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	private void reply(String hello, String expected) {
		// The hello suffix keeps account names distinct between the two callers.
		Store.User a = StubServers.state().addUser("rep_a" + hello, "123456", "阿丙");
		Store.User b = logIn("rep_b" + hello, "阿丁");
		// hellostring is the reply UserHome sends; when it is empty the default greeting goes
		// instead, as the empty-reply test expects.
		Preferences.Set(RuntimeEnvironment.getApplication(), "hellostring", hello);
		insert(a.userid, "阿丙", 11, "你好呀", b.userid, 1000);
		Intent opened = new Intent(RuntimeEnvironment.getApplication(), MessageListByUser.class).putExtra("where", "阿丙");
		MessageListByUser list = conversation(opened);
		row(list.findViewById(R.id.message_list), 0).findViewById(R.id.messagecontent).performClick();
		// The click has cleared the unread flag of every row from that sender.
		assertEquals(0, count("isread=0 AND sender=?", "阿丙"));
		Intent home = shadowOf(list).getNextStartedActivity();
		assertEquals(UserHome.class.getName(), home.getComponent().getClassName());

		Activity userHome = Robolectric.buildActivity(UserHome.class, home).setup().get();
		assertEquals("阿丙的主页", ((TextView) userHome.findViewById(R.id.userhome_title)).getText().toString());
		userHome.findViewById(R.id.dialog_btn_buttons_2_sendhello).performClick();
		waitFor(() -> userHome.getString(R.string.message_userhome_hello_complete).equals(lastToast()));
		Store s = StubServers.state();
		synchronized (s) {
			// The reply is taken as the store's last message, so nothing else may send between the
			// click and this read.
			Store.Message m = s.messages.get(s.messages.size() - 1);
			assertEquals(b.userid, m.senderid);
			assertEquals(a.userid, m.receiverid);
			assertEquals(expected, m.message);
		}
	}

	@Test
	public void conversationOpensSenderHomeToReply() {
		reply("今晚一起唱", "今晚一起唱");
	}

	@Test
	public void emptyReplySendsTheDefaultGreeting() {
		reply("", "你好");
	}

	@Test
	public void conversationDeletesOneAndClearsAll() {
		Store.User b = logIn("del_b", "阿戊");
		// Same sender id and name; the later build time 2000 makes the second message the top row.
		insert(77, "阿己", 11, "第一条", b.userid, 1000);
		insert(77, "阿己", 11, "第二条", b.userid, 2000);
		MessageListByUser list = conversation(new Intent(RuntimeEnvironment.getApplication(), MessageListByUser.class).putExtra("where", "阿己"));
		ListView lv = list.findViewById(R.id.message_list);
		assertEquals("阿己", ((TextView) list.findViewById(R.id.messagelist_title)).getText().toString());
		View newest = row(lv, 0);
		assertEquals("第二条", ((TextView) newest.findViewById(R.id.subtitle)).getText().toString());
		// The row's delete touch removes only that message from both the table and the list.
		touch(newest.findViewById(R.id.doaction));
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(0, count("msg=?", "第二条"));
		assertEquals(1, count("sender=?", "阿己"));

		// Clear removes every row of the shown sender.
		list.findViewById(R.id.messageclear).performClick();
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(0, count("sender=?", "阿己"));
	}

	@Test
	public void cityNoticeOpensInTheNoticePage() {
		Store.User b = logIn("notice_b", "阿庚");
		// Sender -1 with name "" and type 0 is how the notice row is stored; the conversation for
		// where "" shows it under the city notice title.
		long id = insert(-1, "", 0, "<p>今晚八点K歌大赛 #1，报名者100%有奖</p>", b.userid, 1000);
		MessageListByUser list = conversation(new Intent(RuntimeEnvironment.getApplication(), MessageListByUser.class).putExtra("where", ""));
		assertEquals("城市公告", ((TextView) list.findViewById(R.id.messagelist_title)).getText().toString());
		row(list.findViewById(R.id.message_list), 0).findViewById(R.id.messagecontent).performClick();
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(MessageNotice.class.getName(), opened.getComponent().getClassName());
		// The notice screen receives the row's _id as an int extra.
		assertEquals(id, opened.getIntExtra("id", 0));

		MessageNotice notice = Robolectric.buildActivity(MessageNotice.class, opened).setup().get();
		WebView web = notice.findViewById(R.id.webview);
		// the notice goes to the page as it is, not read as a URL-encoded one
		assertEquals("<p>今晚八点K歌大赛 #1，报名者100%有奖</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		notice.findViewById(R.id.message_btnback).performClick();
		assertTrue(notice.isFinishing());
	}
}
