/*
 * Shows two pages of user lists in a swipeable pager for the signed-in user: page 0 for request
 * mode FIND_FOLLOW_ME and page 1 for FIND_ME_FOLLOW. onCreate builds the pages, wires the header
 * tabs and bottom menu, then starts one background request per page. Each request posts its raw
 * JSON reply through m_Handler to the main thread, where the matching onFind...Complete method
 * fills that page's adapter. Before each request a loading view is attached as the list's empty
 * view, and it is removed when the reply arrives. On resume, a non-empty "firendsop" preference
 * clears both lists and fetches them again.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotro.adapters.FindUserListAdapter;
import com.dalrotro.adapters.ViewPagerAdapter;
import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.ExPageChangeListener;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.listeners.ViewPagerHeadOnClickListener;
import com.dalrotro.listeners.ViewPagerOnPageChangeListener;
import com.dalrotro.util.IGlobalDef;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 我关注的人和关注我的人
 */
public class UserFirends extends Activity implements AbsListView.OnScrollListener,
	ExPageChangeListener {

    /**
     * Message codes for m_Handler; each tells the handler which page a finished request belongs
     * to.
     */
    private static final int WEB_FIND_FOLLOW_ME_COMPLETE = 10;
    private static final int WEB_FIND_ME_FOLLOW_COMPLETE = 11;

    public static final int GET_MUSIC_COMPLETE = 100;
    /**
     * Request modes sent as the getmy parameter; the same choice picks the page, 0 for
     * FIND_FOLLOW_ME and 1 for FIND_ME_FOLLOW.
     */
    public static final int FIND_FOLLOW_ME = 0;
    public static final int FIND_ME_FOLLOW = 1;

    private TextView m_tvTitle;
    private ImageView m_btnBack;

    private LinearLayout m_menuVoice;
    private LinearLayout m_menuHome;
    private LinearLayout m_menuUserInfo;
    private LinearLayout m_menuCityMap;
    private LinearLayout m_menuMore;

    private View m_loadMoreView = null;
    private TextView m_viewPagerHead1;
    private TextView m_viewPagerHead2;

    private int m_currentPage = 0;
    private List<View> m_listViews = null;
    private ViewPager m_viewPager = null;
    private ImageView m_Cursor = null;

    UserContext m_usercontext;
    private int m_type;
    private String m_where;

    private int m_visibleLastIndex = 0;
    private boolean m_loadAllComplete = false;

    /**
     * Created during construction on the main thread, so handleMessage runs there; the worker
     * threads in getUserData only post the reply string, and every list and view change happens
     * here.
     */
    private Handler m_Handler = new Handler() {

	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case UserFirends.WEB_FIND_ME_FOLLOW_COMPLETE:
		onFindMeFollowComplete((String) msg.obj);
		break;
	    case UserFirends.WEB_FIND_FOLLOW_ME_COMPLETE:
		onFindFollowMeComplete((String) msg.obj);
		break;
	    }
	}

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	Flash.openActivities.add(this);
	// requestWindowFeature must come before setContentView, or Android throws.
	requestWindowFeature(Window.FEATURE_NO_TITLE);

	setContentView(R.layout.userfriendsactivity);

	// Must exist before setData, because each request sends m_usercontext.userid.
	m_usercontext = UserContext.buildContextByPreferences(this);

	// initView builds m_listViews, which setData needs to find each page's ListView, so this order
	// must stay.
	initView();
	setListener();

	setData();

	NetUtil.count_log(m_usercontext.userid, IGlobalDef.MOUDULE_ID_FRIEND);
    }

    /**
     * Created lazily by the first reply for each page; reloaddata treats null as no reply yet.
     */
    private FindUserListAdapter m_mlMeFollowAdapter = null;
    private FindUserListAdapter m_mlFollowMeAdapter = null;

    /**
     * Fills page 1 from a reply whose JSON holds a myfriends array of objects with username and
     * userid. The first reply creates the adapter and later replies append to it. A reply without
     * the text myfriends, such as a failed request, skips parsing but still removes the loading
     * view and shows the empty message when there are no rows.
     */
    protected void onFindMeFollowComplete(String strResult) {
	ListView lv = (ListView) m_listViews.get(1)
		.findViewById(R.id.listfriends);

	if (lv.getAdapter() == null) {
	    m_mlMeFollowAdapter = new FindUserListAdapter(this);
	    lv.setAdapter(m_mlMeFollowAdapter);
	    m_mlMeFollowAdapter.setOnListViewClick(onUserClick);
	}

	if (strResult.contains("myfriends")) {
	    try {
		JSONObject jsonRet = new JSONObject(strResult);
		JSONArray jsonObjs = jsonRet.getJSONArray("myfriends");

		// An empty array swaps the loading view for the not_find_mefollow message and returns
		// early, skipping the notify below.
		if (jsonObjs.length() == 0) {
		    View empty = lv.getEmptyView();
		    if (empty != null) {
			((ViewGroup) lv.getParent()).removeView(empty);
		    }
		    UIUtil.setEmptyView(this, lv, R.string.not_find_mefollow);
		    return;
		}

		for (int i = 0; i < jsonObjs.length(); i++) {
		    // getString and getInt throw JSONException on a missing key; the catch only logs it,
		    // and rows added before the bad element stay in the adapter.
		    JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);
		    String username = jsonObject.getString("username");
		    int userid = jsonObject.getInt("userid");

		    UserContext uc = new UserContext();
		    uc.nickname = username;
		    uc.userid = userid;

		    m_mlMeFollowAdapter.addData(uc);

		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	// Reached after parsing, or directly when the reply lacks myfriends; removing the loading view
	// lets the rows or the empty message show.
	View empty = lv.getEmptyView();
	if (empty != null) {
	    ((ViewGroup) lv.getParent()).removeView(empty);
	}

	m_mlMeFollowAdapter.notifyDataSetChanged();

	// Checked after notify, so an unparsable reply on a list with no rows still gets the empty
	// message.
	if (m_mlMeFollowAdapter.getCount() == 0) {
	    UIUtil.setEmptyView(this, lv, R.string.not_find_mefollow);
	}
    }

    /*
     * 关注我的人
     */
    protected void onFindFollowMeComplete(String strResult) {
	// Same flow as onFindMeFollowComplete, but for page 0 and m_mlFollowMeAdapter. An empty array
	// does not return early here, so control falls through to the shared cleanup below, which
	// shows not_find_followme.
	ListView lv = (ListView) m_listViews.get(0)
		.findViewById(R.id.listfriends);

	if (lv.getAdapter() == null) {
	    m_mlFollowMeAdapter = new FindUserListAdapter(this);
	    lv.setAdapter(m_mlFollowMeAdapter);
	    m_mlFollowMeAdapter.setOnListViewClick(onUserClick);
	}

	if (strResult.contains("myfriends")) {
	    try {
		JSONObject jsonRet = new JSONObject(strResult);
		JSONArray jsonObjs = jsonRet.getJSONArray("myfriends");

		if (jsonObjs.length() == 0) {
		    View empty = lv.getEmptyView();
		    if (empty != null) {
			((ViewGroup) lv.getParent()).removeView(empty);
		    }
		}
		for (int i = 0; i < jsonObjs.length(); i++) {
		    JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);
		    String username = jsonObject.getString("username");
		    int userid = jsonObject.getInt("userid");

		    UserContext uc = new UserContext();
		    uc.nickname = username;
		    uc.userid = userid;

		    m_mlFollowMeAdapter.addData(uc);

		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	View empty = lv.getEmptyView();
	if (empty != null) {
	    ((ViewGroup) lv.getParent()).removeView(empty);
	}

	m_mlFollowMeAdapter.notifyDataSetChanged();

	if (m_mlFollowMeAdapter.getCount() == 0) {
	    UIUtil.setEmptyView(this, lv, R.string.not_find_followme);
	}
    }

    /**
     * Looks up views, binds header tabs to pages 0 and 1, and ends with setViewPagerData, which
     * builds the pages themselves.
     */
    private void initView() {
	m_viewPager = (ViewPager) findViewById(R.id.vPager);

	m_viewPagerHead1 = (TextView) findViewById(R.id.text1);
	m_viewPagerHead2 = (TextView) findViewById(R.id.text2);

	m_Cursor = (ImageView) findViewById(R.id.cursor);

	m_menuVoice = (LinearLayout) findViewById(R.id.menu_voice);
	m_menuHome = (LinearLayout) findViewById(R.id.menu_main_home);
	m_menuUserInfo = (LinearLayout) findViewById(R.id.menu_main_userinfo);
	m_menuCityMap = (LinearLayout) findViewById(R.id.menu_citymap);
	m_menuMore = (LinearLayout) findViewById(R.id.menu_more);

	m_viewPagerHead1
		.setOnClickListener(new ViewPagerHeadOnClickListener(0,
			m_viewPager));
	m_viewPagerHead2
		.setOnClickListener(new ViewPagerHeadOnClickListener(1,
			m_viewPager));

	setViewPagerData();
    }

    /**
     * Home and user-info react on ACTION_DOWN through touch listeners that return false, so the
     * touch still reaches the view's normal handling. Voice and city map use click listeners.
     */
    private void setListener() {
	m_menuVoice.setClickable(true);
	m_menuVoice.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// finish only schedules the close; onSongNow still runs and starts the next screen.
		UserFirends.this.finish();
		onSongNow();
	    }

	});

	m_menuHome.setClickable(true);
	m_menuHome.setOnTouchListener(new View.OnTouchListener() {

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    UserFirends.this.finish();
		    onHome();
		}
		return false;
	    }

	});

	m_menuUserInfo.setClickable(true);
	m_menuUserInfo.setOnTouchListener(new View.OnTouchListener() {

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    UserFirends.this.finish();
		    onUserInfo();
		}
		return false;
	    }

	});
	// Unlike the other menu items, this one leaves the activity open.
	m_menuCityMap.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		onWalk();

	    }

	});

    }

    /**
     * Starts both requests at once. Replies may arrive in either order, and each is routed by its
     * own message code to its own page.
     */
    private void setData() {
	getUserData(FIND_FOLLOW_ME);
	getUserData(FIND_ME_FOLLOW);

    }

    /**
     * Picks the page's ListView and the message code from find; any value other than
     * FIND_FOLLOW_ME is treated as FIND_ME_FOLLOW.
     */
    private void getUserData(final int find) {
	String getMy;
	int mwhat;

	ListView lv;

	if (find == FIND_FOLLOW_ME) {
	    getMy = String.valueOf(FIND_FOLLOW_ME);
	    mwhat = WEB_FIND_FOLLOW_ME_COMPLETE;

	    lv = (ListView) m_listViews.get(0).findViewById(R.id.listfriends);

	} else {
	    getMy = String.valueOf(FIND_ME_FOLLOW);
	    mwhat = WEB_FIND_ME_FOLLOW_COMPLETE;
	    lv = (ListView) m_listViews.get(1).findViewById(R.id.listfriends);
	}

	// The loading view is added to the list's parent and set as the list's empty view. Although it
	// starts GONE, the ListView makes it visible while the adapter is missing or empty.
	View emptyView = getLayoutInflater().inflate(R.layout.webloadingview,
		null);
	emptyView.setVisibility(View.GONE);
	((ViewGroup) lv.getParent()).addView(emptyView,
		new WindowManager.LayoutParams(
			WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.MATCH_PARENT));
	lv.setEmptyView(emptyView);

	// Copied into final locals so the anonymous Runnable can read them.
	final String mode = getMy;

	final int what = mwhat;

	// The network call runs on a new thread so the main thread is not blocked while waiting for
	// the reply.
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		String APIURL = "http://203.0.113.10/kcity/web/get_user_friends.php";
		String[] keys = new String[2];
		String[] vals = new String[2];
		keys[0] = "userid";
		keys[1] = "getmy";
		vals[0] = String.valueOf(m_usercontext.userid);
		vals[1] = mode;

		final String jsonRet = NetUtil.getJSONStringByParams(APIURL,
			keys, vals);

		// Only the reply string crosses threads; the Handler delivers it on the main thread, keyed
		// by what.
		Message msg = m_Handler.obtainMessage();
		msg.what = what;
		msg.obj = jsonRet;
		m_Handler.sendMessage(msg);

	    }
	}).start();

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
	    int visibleItemCount, int totalItemCount) {
	// Index of the last visible row; for example, first row 3 with 5 rows visible gives 3 + 5 - 1
	// = 7.
	m_visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * bmpW is half the screen width, so offset always works out to 0; for example, 1080 px gives
     * bmpW 540 and offset (540 - 540) / 2 = 0. Both values and the cursor go to
     * ViewPagerOnPageChangeListener.
     */
    private void setViewPagerData() {
	DisplayMetrics dm = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(dm);
	int screenW = dm.widthPixels;
	int offset = 0;
	int bmpW = screenW / 2;
	m_Cursor.setMaxWidth(bmpW);

	offset = (screenW / 2 - bmpW) / 2;
	m_viewPager.setOnPageChangeListener(new ViewPagerOnPageChangeListener(
		bmpW, offset, m_Cursor, this));
	Matrix matrix = new Matrix();
	matrix.postTranslate(offset, 0);
	m_Cursor.setImageMatrix(matrix);
	m_listViews = new ArrayList<View>();
	LayoutInflater inflater = getLayoutInflater();
	// Both pages inflate the same layout, so each holds its own R.id.listfriends; list index 0 and
	// 1 match the indices used by getUserData and the complete handlers.
	m_listViews.add(inflater.inflate(R.layout.userfriends_listview, null));
	m_listViews.add(inflater.inflate(R.layout.userfriends_listview, null));

	// now set adapter
	m_viewPager.setAdapter(new ViewPagerAdapter(m_listViews));
	m_viewPager.setCurrentItem(0);

    }

    @Override
    public void onPageSelected(int pageIndex) {
    }

    @Override
    public void onPageScrollStateChanged(int pageIndex) {
    }

    /**
     * Back closes the activity and consumes the key; other keys get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    finish();
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }

    private void onSongNow() {
	Intent intent = new Intent(getApplicationContext(), SelectMusic.class);
	startActivity(intent);
	overridePendingTransition(android.R.anim.slide_in_left,
		android.R.anim.slide_out_right);
    }

    /**
     * Button and image clicks both open UserHome with the tapped user's context as a parcelable
     * extra. Any other click type does nothing, and the callback still returns true.
     */
    OnListViewClick onUserClick = new OnListViewClick() {

	@Override
	public boolean OnListViewItemClick(Object object, int type) {
	    UserContext uc = (UserContext) object;
	    if (type == FindUserListAdapter.BUTTON_CLICK) {
		Intent intent = new Intent(getApplicationContext(),
			UserHome.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("com.dalrotro.activities.UserHome", uc);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
			android.R.anim.slide_out_right);
	    } else if (type == FindUserListAdapter.IMAGE_CLICK) {

		Intent intent = new Intent(getApplicationContext(),
			UserHome.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("com.dalrotro.activities.UserHome", uc);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
			android.R.anim.slide_out_right);
	    }

	    return true;
	}
    };

    private void onHome() {
	Intent intent = new Intent("com.dalrotro.activities.Main");
	startActivity(intent);
	overridePendingTransition(android.R.anim.slide_in_left,
		android.R.anim.slide_out_right);
    }

    /**
     * Opens SelfHome only when checkUser finds stored credentials; otherwise checkUser has already
     * started the login screen.
     */
    private void onUserInfo() {
	if (checkUser()) {
	    Intent intent = new Intent(getApplicationContext(), SelfHome.class);
	    startActivity(intent);
	    overridePendingTransition(android.R.anim.slide_in_left,
		    android.R.anim.slide_out_right);
	}
    }

    /**
     * With no network it shows the networkinvalid dialog and stays on this screen.
     */
    private void onWalk() {

	if (!NetUtil.IsNetAvailabe(this)) {
	    UIUtil.showMessageDialog(this, getLayoutInflater(),
		    R.string.networkinvalid, 1);
	    return;
	}

	Intent intent = new Intent("com.dalrotro.activities.CityMap");
	startActivity(intent);
	overridePendingTransition(android.R.anim.slide_in_left,
		android.R.anim.slide_out_right);

    }

    /**
     * Returns false and starts the login screen when either the stored account or the stored
     * password is an empty string.
     */
    private boolean checkUser() {
	boolean result = true;

	if ((Preferences.Get(this, "account").equals(""))
		|| (Preferences.Get(this, "password").equals(""))) {

	    result = false;
	    Intent intent = new Intent("com.dalrotro.activities.UserLogin");
	    startActivity(intent);
	    overridePendingTransition(android.R.anim.slide_in_left,
		    android.R.anim.slide_out_right);

	}

	return result;
    }

    /**
     * Acts only once both replies have created their adapters, so on the first onResume it does
     * nothing and the requests from onCreate fill the lists. Otherwise it clears both lists and
     * calls setData, which attaches a fresh loading view to each list.
     */
    private void reloaddata() {

	if (m_mlFollowMeAdapter != null && m_mlMeFollowAdapter != null) {
	    m_mlMeFollowAdapter.clearData();
	    m_mlMeFollowAdapter.notifyDataSetChanged();

	    m_mlFollowMeAdapter.clearData();
	    m_mlFollowMeAdapter.notifyDataSetChanged();

	    setData();
	}

    }

    @Override
    protected void onResume() {

	// A non-empty firendsop value triggers one reload; clearing it right after means later resumes
	// reload only if it is set again.
	if (!Preferences.Get(this, "firendsop").equals("")) {
	    reloaddata();
	}

	Preferences.Set(this, "firendsop", "");
	super.onResume();
    }

}
