/*
 * Tests of song comments reached from Player: one reads comments seeded into the store, the other
 * publishes a new comment and reads it back. Both play an uploaded take through PlayerTest's
 * helpers and open the comment list as Player's comment button does.
 */
package com.dalrotro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.dalrotro.contexts.CommentContext;
import com.dalrotro.kmcclientrelease.R;

import stubserver.Store;
import stubserver.StubServers;

public class MusicCommentTest extends com.dalrotro.AppTestCase {

	/** Opens the comments screen the way Player's comment button does and waits for the list. */
	private static ListAdapter comments(Player player, int count) {
		player.findViewById(R.id.player_btn_querycomment).performClick();
		Intent intent = shadowOf(player).getNextStartedActivity();
		assertEquals("com.dalrotro.activities.MusicComment", intent.getAction());
		MusicComment screen = Robolectric.buildActivity(MusicComment.class, intent).setup().get();
		ListView list = screen.findViewById(R.id.musiccomment_list);
		// Waits for the exact expected count, so a list still filling is not read early.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list.getAdapter();
	}

	@Test
	public void readTheCommentsOfASongNewestFirst() {
		Store.User owner = PlayerTest.owner();
		Store s = StubServers.state();
		synchronized (s) {
			for (int i = 1; i <= 2; i++) {
				Store.Comment c = new Store.Comment();
				c.fromuserid = i;
				c.touserid = owner.userid;
				c.musicid = 1002;
				c.comment = "第" + i + "条";
				// Build times 1700000100 and 1700000200; the second is newer and must come first.
				c.buildtime = 1700000000L + i * 100;
				s.comments.add(c);
			}
		}
		PlayerTest.logInNewUser("fan");
		ListAdapter list = comments(PlayerTest.playUpload(owner, 1002), 2);
		CommentContext newest = (CommentContext) list.getItem(0);
		assertEquals("第2条", newest.message);
		// The name is resolved from the commenter's user id, 2 here.
		assertEquals("莉莉", newest.userName);
		assertEquals("第1条", ((CommentContext) list.getItem(1)).message);
	}

	@Test
	public void writeACommentAndSeeItListed() {
		Store.User owner = PlayerTest.owner();
		PlayerTest.logInNewUser("听众");
		Player player = PlayerTest.playUpload(owner, 1003);
		player.findViewById(R.id.player_btn_addcomment).performClick();
		Intent intent = shadowOf(player).getNextStartedActivity();
		// Resolving through the package manager checks that the intent reaches AddMusicComment,
		// whatever form the intent takes.
		assertEquals(AddMusicComment.class.getName(), player.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		AddMusicComment add = Robolectric.buildActivity(AddMusicComment.class, intent).setup().get();

		add.findViewById(R.id.musiccomment_publish).performClick();
		// Publishing empty text only warns and keeps the screen open.
		assertEquals(add.getString(R.string.requestcommentcontent), lastToast());
		assertFalse(add.isFinishing());

		((EditText) add.findViewById(R.id.musiccomment_edit)).setText("唱得真好");
		add.findViewById(R.id.musiccomment_publish).performClick();
		// With text the screen finishes at once; the success toast follows once the store has
		// taken the comment.
		assertTrue(add.isFinishing());
		waitFor(() -> add.getString(R.string.addcommentsuccess).equals(lastToast()));
		// Reopening the list from the same player shows the one new comment.
		CommentContext mine = (CommentContext) comments(player, 1).getItem(0);
		assertEquals("唱得真好", mine.message);
		assertEquals("听众", mine.userName);
	}
}
