/*
 * Tests the nearby map and the screens it leads to: locating the user, changing city, finding
 * singers and open KTV rooms near a point, inviting a singer, searching users by name with paging,
 * and the lists of followers. Helpers add stub-server users at chosen coordinates and write the
 * login preferences the screens read. They also open real TCP sessions so that a user counts as
 * online or as hosting a room, and each test that opens one disconnects it in a finally block.
 * Lists fill asynchronously, so rows are found with waitFor, and next() asserts that an activity
 * was started before its intent is read.
 */
package com.dalrotro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.dalrotro.AppTestCase;
import com.dalrotro.config.NetConfig;
import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.net.ClientSocket;
import com.dalrotro.socketsink.ClientLocationSocketSink;
import com.dalrotro.socketsink.ClientMediaSocketSink;
import com.dalrotro.util.NetUtil;
import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.map.MapView;

import stubserver.Store;
import stubserver.StubServers;
import stubserver.TcpServers;

/** Nearby map, nearby singers and KTVs, user search (CityMap, FindUserBy*Result) and friends (UserFirends). */
public class CityMapTest extends AppTestCase {

	/**
	 * Adds a stub-server user whose username is made from System.nanoTime(), so repeated calls do
	 * not clash on one name. The user is marked as located at the given point so that location
	 * queries can find it.
	 */
	private static Store.User user(String nick, double lat, double lon) {
		Store.User u = StubServers.state().addUser("near" + System.nanoTime(), "123456", nick);
		u.lat = lat;
		u.lon = lon;
		u.located = true;
		return u;
	}

	/** A fresh user logged in, with the position and city Main stores. */
	private static Store.User logIn(double lat, double lon, String city) {
		Store.User me = user("我", lat, lon);
		Context c = RuntimeEnvironment.getApplication();
		// Key and value pairs, which the loop below writes two at a time into the preferences.
		String[] prefs = { "account", me.username, "password", me.password, "userid", String.valueOf(me.userid), "nickname", me.nickname,
				"Latitude", String.valueOf(lat), "Longitude", String.valueOf(lon), "cityname", city };
		for (int i = 0; i < prefs.length; i += 2)
			Preferences.Set(c, prefs[i], prefs[i + 1]);
		return me;
	}

	/** u logs on to the location server (online), or opens u's KTV on the media server, as Main and KTV do. */
	private static ClientSocket connect(Store.User u, boolean room) throws Exception {
		ClientSocket s = new ClientSocket();
		// Room mode passes u's id as both arguments of setUserID, connects to the media server,
		// and waits until the server reports u's room as open before returning.
		if (room) {
			ClientMediaSocketSink sink = new ClientMediaSocketSink(s, null);
			sink.setUserID(u.userid, u.userid);
			s.SetSocketSink(sink);
			s.Connect(NetConfig.MEDIASERVER_HOST, NetConfig.TCP_MEDIASERVER_PORT);
			waitFor(() -> TcpServers.isRoomOpen(u.userid));
		} else {
			ClientLocationSocketSink sink = new ClientLocationSocketSink(s, null);
			sink.setUserInfo(u.userid, u.lat, u.lon);
			s.SetSocketSink(sink);
			s.Connect(NetConfig.LOCATIONSERVER_HOST, NetConfig.TCP_LOCATIONSERVER_PORT);
			waitFor(() -> TcpServers.isOnline(u.userid));
		}
		return s;
	}

	private static CityMap openMap(Intent intent) {
		CityMap map = Robolectric.buildActivity(CityMap.class, intent).setup().get();
		// The map has no size until it is laid out, and the pixel-to-coordinate conversions in
		// centre() and the tap test need a width greater than zero.
		waitFor(() -> map.findViewById(R.id.mapView).getWidth() > 0);
		return map;
	}

	private static GeoPoint centre(CityMap map) {
		MapView mv = map.findViewById(R.id.mapView);
		// Converts the middle pixel back through the map's projection, which gives the geographic
		// point the map is centred on.
		return mv.getProjection().fromPixels(mv.getWidth() / 2, mv.getHeight() / 2);
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The list row showing nick, once it is laid out. */
	private static View row(ListView lv, String nick) {
		// A one-element array lets the lambda, which may only capture effectively final locals,
		// hand back the row it found.
		View[] found = new View[1];
		// Rows appear only after the adapter loads, so the scan repeats until a laid-out child
		// with this title exists. Only children on screen are scanned, and if several rows share
		// the title the last one wins.
		waitFor(() -> {
			for (int i = 0; i < lv.getChildCount(); i++) {
				TextView t = lv.getChildAt(i).findViewById(R.id.maintitle);
				if (t != null && nick.equals(t.getText().toString()))
					found[0] = lv.getChildAt(i);
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	private static int userOf(Intent i) {
		// The started screens carry the chosen user as a UserContext parcelable under this key;
		// this helper returns its userid.
		return ((UserContext) i.getParcelableExtra("com.dalrotro.activities.UserHome")).userid;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void locatesMeAndShowsMyCity() {
		logIn(31.349437, 118.432197, "芜湖市");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.352);
		fix.setLongitude(118.436);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		CityMap map = openMap(new Intent("com.dalrotro.activities.CityMap"));
		// The preference holds "芜湖市", but the label is expected to show "芜湖", one character
		// shorter.
		waitFor(() -> text(map.getWindow().getDecorView(), R.id.map_tv_cityname).equals("芜湖"));
		// The map centres on the GPS fix rather than the stored position: 31.352° is 31352000 in
		// microdegrees (E6), and 118.436° is 118436000.
		assertEquals(31352000, centre(map).getLatitudeE6());
		assertEquals(118436000, centre(map).getLongitudeE6());
		assertFalse("wait dialog closed", ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void stopsLocatingMeWhenClosed() {
		logIn(31.349437, 118.432197, "芜湖市");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<CityMap> map = Robolectric.buildActivity(CityMap.class, new Intent("com.dalrotro.activities.CityMap")).setup();
		// Waits until the screen has registered for location updates, so the empty check after it
		// is closed proves the listener was removed, not that it was never added.
		waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
		map.pause().stop().destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void changesCity() {
		logIn(31.863908, 117.286636, "合肥市");
		CityMap map = openMap(new Intent("com.dalrotro.activities.CityMap"));
		map.findViewById(R.id.map_btn_city).performClick();
		Dialog cities = ShadowDialog.getLatestDialog();
		ListView lv = cities.findViewById(R.id.city_select_list);
		// More than two rows must be laid out before the third row, at index 2, can be read.
		waitFor(() -> lv.getChildCount() > 2);
		assertEquals("马鞍山", text(lv.getChildAt(2), R.id.city_listitem_name));
		lv.getChildAt(2).findViewById(R.id.city_listitem_name).performClick();
		assertFalse(cities.isShowing());
		assertEquals("马鞍山", text(map.getWindow().getDecorView(), R.id.map_tv_cityname));
		// Picking a city moves the map, and these are the expected centre coordinates in
		// microdegrees.
		assertEquals(31668518, centre(map).getLatitudeE6());
		assertEquals(118507034, centre(map).getLongitudeE6());
	}

	@Test
	public void findsNearbySingersAndOpensOnesHome() throws Exception {
		logIn(30.540691, 117.061820, "安庆市");
		Store.User near = user("近处歌手", 30.540691, 117.061820);
		// Same longitude but 0.05° further north, which is about 0.05 × 111.2 ≈ 5.56 km, the
		// distance expected on this user's row below.
		user("远处歌手", 30.590691, 117.061820);
		// Only the near singer connects, so only that row is expected to show the online marker.
		ClientSocket online = connect(near, false);
		try {
			CityMap map = openMap(new Intent("com.dalrotro.activities.CityMap"));
			map.findViewById(R.id.map_btn_look).performClick();
			// The dialog's second button picks singers, which is type 1 in the intent below; its
			// cancel button picks KTVs, which is type 2.
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_buttons_2_ok).performClick(); // 歌手
			Intent look = next(map);
			assertEquals(30.540691, look.getDoubleExtra("latitude", 0), 1e-6);
			assertEquals(117.061820, look.getDoubleExtra("longitude", 0), 1e-6);
			assertEquals(1, look.getIntExtra("type", 0));

			FindUserByLocationResult result = open(FindUserByLocationResult.class, look);
			ListView lv = result.findViewById(R.id.finduser_list);
			View first = row(lv, "近处歌手"), far = row(lv, "远处歌手");
			// Rows are expected to be sorted nearest first, so the near singer is child 0.
			assertEquals(0, lv.indexOfChild(first));
			assertEquals("0.00km", text(first, R.id.finduserlist_distance));
			assertEquals(View.VISIBLE, first.findViewById(R.id.finduserlist_online).getVisibility());
			assertEquals("5.56km", text(far, R.id.finduserlist_distance));
			assertEquals(View.GONE, far.findViewById(R.id.finduserlist_online).getVisibility());
			first.findViewById(R.id.finduserlist_btn_action).performClick();
			Intent home = next(result);
			assertEquals(UserHome.class.getName(), home.getComponent().getClassName());
			assertEquals(near.userid, userOf(home));
		} finally {
			online.Disconnect(false);
		}
	}

	@Test
	public void tapsAPointFindsOpenKtvsAndJoinsOne() throws Exception {
		logIn(30.649488, 117.488159, "池州市");
		Store.User host = user("开房歌手", 30.650, 117.500);
		ClientSocket room = connect(host, true);
		try {
			CityMap map = openMap(new Intent("com.dalrotro.activities.CityMap"));
			MapView mv = map.findViewById(R.id.mapView);
			// Chooses a pixel 80 px right of and 40 px above the centre, and converts it to a
			// point before the tap so the expected coordinates are known in advance. A down event
			// followed by an up event 50 ms later at the same pixel makes the tap.
			int x = mv.getWidth() / 2 + 80, y = mv.getHeight() / 2 - 40;
			GeoPoint tapped = mv.getProjection().fromPixels(x, y);
			long t = SystemClock.uptimeMillis();
			mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			// The popup is taken to be the map's last child.
			View popup = mv.getChildAt(mv.getChildCount() - 1);
			assertEquals("点击查看周边", text(popup, R.id.PoiName));
			popup.performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_buttons_2_cancel).performClick(); // KTV
			Intent look = next(map);
			assertEquals(2, look.getIntExtra("type", 0));
			// The intent carries the tapped point in degrees, and dividing its E6 values by 1e6
			// gives the same numbers, so the 1e-9 tolerance allows only rounding.
			assertEquals(tapped.getLatitudeE6() / 1e6, look.getDoubleExtra("latitude", 0), 1e-9);
			assertEquals(tapped.getLongitudeE6() / 1e6, look.getDoubleExtra("longitude", 0), 1e-9);

			FindUserByLocationResult result = open(FindUserByLocationResult.class, look);
			View join = row(result.findViewById(R.id.finduser_list), "开房歌手").findViewById(R.id.finduserlist_btn_action);
			assertEquals("进入KTV", ((TextView) join).getText().toString());
			join.performClick();
			Intent enter = next(result);
			assertEquals("com.dalrotro.activities.KTV", enter.getAction());
			assertEquals(host.userid, userOf(enter));
		} finally {
			room.Disconnect(false);
		}
	}

	@Test
	public void invitesANearbySingerFromMyKtv() throws Exception {
		Store.User me = logIn(30.938241, 118.759796, "宣城市");
		Store.User guest = user("受邀歌手", 30.940, 118.760);
		ClientSocket online = connect(guest, false);
		try {
			// as KTV's invite tile opens the map: the look button goes straight to online singers
			CityMap map = openMap(new Intent("com.dalrotro.activities.CityMap").putExtra("mode", 1));
			map.findViewById(R.id.map_btn_look).performClick();
			Intent look = next(map);
			assertEquals(1, look.getIntExtra("type", 0));
			assertEquals(1, look.getIntExtra("mode", 0));

			FindUserByLocationResult result = open(FindUserByLocationResult.class, look);
			TextView invite = row(result.findViewById(R.id.finduser_list), "受邀歌手").findViewById(R.id.finduserlist_btn_action);
			assertEquals("邀请", invite.getText().toString());
			invite.performClick();
			// Once pressed, the invite button is hidden and no screen is started; the only
			// feedback is the toast.
			assertEquals(View.INVISIBLE, invite.getVisibility());
			waitFor(() -> result.getString(R.string.message_userhome_invate_complete).equals(lastToast()));
			assertNull(shadowOf(result).getNextStartedActivity());

			// the invitee's Main polls its messages
			String polled = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/get_user_message.php",
					new String[] { "userid" }, new String[] { String.valueOf(guest.userid) });
			JSONObject msg = new JSONObject(polled).getJSONArray("messagelist").getJSONObject(0);
			assertEquals(12, msg.getInt("msgtype"));
			assertEquals(me.userid, msg.getInt("userid"));
			assertEquals("邀请您到我的KTV一起K歌。", msg.getString("message"));
		} finally {
			online.Disconnect(false);
		}
	}

	@Test
	public void anInvitedRowScrolledOffStillInvitesTheNextSinger() throws Exception {
		logIn(30.608, 118.0, "宣城市");
		Store.User first = user("先邀歌手", 30.609, 118.0), second = user("后邀歌手", 30.612, 118.0);
		ClientSocket a = connect(first, false), b = connect(second, false);
		try {
			// Opens the result screen directly with the extras the map sends in invite mode: type
			// 1 for singers and mode 1.
			FindUserByLocationResult result = open(FindUserByLocationResult.class, new Intent(RuntimeEnvironment.getApplication(),
					FindUserByLocationResult.class).putExtra("latitude", 30.608).putExtra("longitude", 118.0).putExtra("type", 1).putExtra("mode", 1));
			ListView lv = result.findViewById(R.id.finduser_list);
			View invited = row(lv, "先邀歌手");
			invited.findViewById(R.id.finduserlist_btn_action).performClick();
			// the list hands the invited row's view back for the next singer
			View reused = lv.getAdapter().getView(lv.getPositionForView(row(lv, "后邀歌手")), invited, lv);
			assertEquals("后邀歌手", text(reused, R.id.maintitle));
			assertEquals(View.VISIBLE, reused.findViewById(R.id.finduserlist_btn_action).getVisibility());
		} finally {
			a.Disconnect(false);
			b.Disconnect(false);
		}
	}

	/**
	 * Brings the list to its end and flings it there with a finger, running the clock until cond holds (a smooth scroll
	 * outside touch mode stalls on Robolectric once its rows' avatars arrive mid-scroll).
	 */
	private static void scrollToEnd(ListView lv, BooleanSupplier cond) {
		// Jumps to the last row, then drags 100 px upward from y=300 and releases there, so the
		// list sees a real touch scroll at its end.
		lv.setSelection(lv.getCount() - 1);
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200, 0));
		// Each check first advances the main looper's clock by 50 ms, so scrolling, page loads and
		// toasts can move on between checks.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return cond.getAsBoolean();
		});
	}

	@Test
	public void searchesByNicknameAndPagesThroughResults() {
		logIn(31.863908, 117.286636, "合肥市");
		// 25 matching users are more than one page of 20, so a second page of 5 is needed.
		for (int i = 0; i < 25; i++)
			StubServers.state().addUser("page" + System.nanoTime(), "123456", "翻页歌手" + i);
		CityMap map = openMap(new Intent("com.dalrotro.activities.CityMap"));
		map.findViewById(R.id.map_btn_find).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.map_user_search).getVisibility());
		EditText text = map.findViewById(R.id.textSearch);
		// Input of spaces only is refused with a toast and starts no search.
		text.setText("  ");
		map.findViewById(R.id.btnFindUser).performClick();
		assertEquals(map.getString(R.string.requestfindcontent), lastToast());
		assertNull(shadowOf(map).getNextStartedActivity());

		text.setText("翻页歌手");
		map.findViewById(R.id.btnFindUser).performClick();
		Intent search = next(map);
		assertEquals("翻页歌手", search.getStringExtra("where"));
		FindUserByNameResult result = open(FindUserByNameResult.class, search);
		ListView lv = result.findViewById(R.id.finduser_list);
		// The first page holds 20 rows plus the footer, 21 items. The next scroll brings 25 + 1 =
		// 26, and a further scroll finds nothing more, shows the no-more-data toast and leaves the
		// count at 26.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20 + 1); // and the footer
		scrollToEnd(lv, () -> lv.getAdapter().getCount() == 25 + 1);
		scrollToEnd(lv, () -> result.getString(R.string.not_more_data).equals(lastToast()));
		assertEquals(25 + 1, lv.getAdapter().getCount());

		row(lv, "翻页歌手24").findViewById(R.id.finduserlist_btn_action).performClick();
		Intent home = next(result);
		assertEquals(UserHome.class.getName(), home.getComponent().getClassName());
		// Looks up the opened user's nickname in the store to check that the pressed row leads to
		// the right user.
		assertEquals("翻页歌手24", StubServers.state().users.get(userOf(home)).nickname);
	}

	@Test
	public void searchThatFindsNobodySaysSo() {
		logIn(31.863908, 117.286636, "合肥市");
		FindUserByNameResult result = open(FindUserByNameResult.class, new Intent(RuntimeEnvironment.getApplication(),
				FindUserByNameResult.class).putExtra("where", "查无此人").putExtra("type", 1));
		ListView lv = result.findViewById(R.id.finduser_list);
		// The empty view is only shown once the search has finished, so waiting for it also covers
		// the asynchronous load.
		waitFor(() -> lv.getEmptyView() instanceof TextView && lv.getEmptyView().isShown());
		assertEquals(result.getString(R.string.empty_notfounduser), ((TextView) lv.getEmptyView()).getText().toString());
	}

	@Test
	public void venueSearchPagesToItsEnd() {
		logIn(31.863908, 117.286636, "合肥市");
		for (int i = 0; i < 25; i++)
			StubServers.state().addUser("venue" + System.nanoTime(), "123456", "翻页场馆" + i);
		// Type 2 searches venues, and the same page size of 20 applies.
		FindUserByNameResult result = open(FindUserByNameResult.class, new Intent(RuntimeEnvironment.getApplication(),
				FindUserByNameResult.class).putExtra("where", "翻页场馆").putExtra("type", 2));
		ListView lv = result.findViewById(R.id.finduser_list);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20 + 1);
		// Position 20, right after the 20 rows, is the footer; the test fetches it once and
		// watches whether it is visible.
		View footer = lv.getAdapter().getView(20, null, lv);
		scrollToEnd(lv, () -> lv.getAdapter().getCount() == 25 + 1 && footer.getVisibility() != View.VISIBLE);
		// the next page is empty: that is the end, and the footer is hidden
		scrollToEnd(lv, () -> ReflectionHelpers.<Boolean>getField(result, "m_loadAllComplete"));
		assertNotEquals(View.VISIBLE, footer.getVisibility());
	}

	/** The friends list on the pager's page, told by where the pager lays the page out. */
	private static ListView page(ViewPager pager, int page) {
		// Waits until both pages are laid out. Page n is found as the child whose left edge sits
		// at n × pager width (page 1 at x = width), so the order of the children is not relied on.
		// Returns null if no child sits at that offset.
		waitFor(() -> pager.getWidth() > 0 && pager.getChildCount() == 2);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == page * pager.getWidth())
				return pager.getChildAt(i).findViewById(R.id.listfriends);
		return null;
	}

	@Test
	public void listsWhoFollowsMeAndWhomIFollow() {
		Store.User me = logIn(31.863908, 117.286636, "合肥市");
		Store.User fan = user("粉丝甲", 0, 0), idol = user("偶像乙", 0, 0);
		synchronized (StubServers.state()) {
			StubServers.state().follows.add(List.of(fan.userid, me.userid));
			StubServers.state().follows.add(List.of(me.userid, idol.userid));
		}
		// as Main's "more" menu opens it
		UserFirends friends = open(UserFirends.class, new Intent(RuntimeEnvironment.getApplication(), UserFirends.class));
		ViewPager pager = friends.findViewById(R.id.vPager);
		ListView followMe = page(pager, 0), iFollow = page(pager, 1);
		// On the first page, tapping the row background opens the fan's home; on the second page,
		// the action button does the same for the idol.
		row(followMe, "粉丝甲").findViewById(R.id.finduserlistitem_bg).performClick();
		assertEquals(1, followMe.getAdapter().getCount());
		assertEquals(fan.userid, userOf(next(friends)));

		// Tapping text2 switches the pager to the second page before its row is used.
		friends.findViewById(R.id.text2).performClick();
		row(iFollow, "偶像乙").findViewById(R.id.finduserlist_btn_action).performClick();
		assertEquals(1, iFollow.getAdapter().getCount());
		Intent home = next(friends);
		assertEquals(UserHome.class.getName(), home.getComponent().getClassName());
		assertEquals(idol.userid, userOf(home));
	}
}
