/*
 * Shows a list of nearby singers or KTV rooms for a map position passed in by the starting Intent,
 * and lets the user invite a singer or open a profile or KTV page. onCreate reads the extras,
 * builds the views and calls doFindUser, whose worker thread posts the coordinates to an endpoint
 * chosen by type and mode and hands the JSON reply to m_Handler. The handler runs the matching
 * completion method on the main thread, which builds the FindUserListAdapter on first use, fills
 * it and replaces the loading view with a not-found text when nothing usable came back. Row clicks
 * go through onUserClick, and invites use the same handler to report back through
 * onInviteComplete.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotro.adapters.FindUserListAdapter;
import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.util.IGlobalDef;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.UIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindUserByLocationResult extends Activity implements
		OnScrollListener {

	/**
	 * Values of the "type" extra held in m_type; they pick which search doFindUser runs and what a
	 * row button does.
	 */
	public final static int FIND_USER = 1;
	public final static int FIND_KTV = 2;

	public static final int GET_MUSIC_COMPLETE = 100;

	private UserContext m_usercontext;

	private int m_type;
	/**
	 * Map mode from the "mode" extra, compared with CityMap.MODE_NORMAL and CityMap.MODE_INVITE;
	 * it changes the user endpoint, the online flags, the not-found texts and which clicks are
	 * allowed.
	 */
	private int m_mode;
	private double m_latitude;
	private double m_longitude;

	private ImageView m_btnBack;
	private ListView m_listview;
	private TextView m_tvTitle;

	private View m_loadMoreView = null;

	// paging
	private int m_currentPage = 0;

	private ProgressBar m_ProgressBar;
	private Dialog m_Dialog;

	/**
	 * Message codes that tell m_Handler which worker-thread reply it is receiving; any other code,
	 * such as 0, matches no case and is ignored.
	 */
	private final static int WEB_FIND_USER_COMPLETE = 10;
	private final static int WEB_FIND_KTV_COMPLETE = 11;
	private final static int WEB_INVITE_COMPLETE = 200;

	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * it is bound to that thread's Looper and every completion callback below runs there, where
	 * views may be changed.
	 */
	private Handler m_Handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WEB_FIND_USER_COMPLETE:
				onFindUserComplete((String) msg.obj);
				break;
			case WEB_FIND_KTV_COMPLETE:
				onFindKTVComplete((String) msg.obj);
				break;
			case WEB_INVITE_COMPLETE:
				onInviteComplete(msg.obj);
				break;
			}
		}
	};

	protected void onInviteComplete(Object obj) {
		String strResult=(String)obj;

		// Only a reply of exactly "0" gets a confirmation; any other reply shows nothing.
		if (strResult.equals("0"))
		{

			UIUtil.showMessageDialog(this, getLayoutInflater(),
					R.string.message_userhome_invate_complete,
					Toast.LENGTH_SHORT);
		}
	}

	private FindUserListAdapter m_mlAdapter = null;

	private int m_visibleLastIndex = 0;

	private boolean m_loadAllComplete = false;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Flash.openActivities.add(this);

		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.finduserresult);

		// Missing extras fall back to 0.0 for each coordinate, 0 for the type (which matches
		// neither FIND_USER nor FIND_KTV) and the normal map mode.
		m_latitude = getIntent().getDoubleExtra("latitude", 0.0);
		m_longitude = getIntent().getDoubleExtra("longitude", 0.0);
		m_type = getIntent().getIntExtra("type", 0);
		m_mode = getIntent().getIntExtra("mode", CityMap.MODE_NORMAL);

		initView();
		setListener();

		setData();
	}

	/**
	 * Runs on the main thread through m_Handler with the raw reply from the KTV endpoint.
	 */
	protected void onFindKTVComplete(String strResult) {

		System.out.println(strResult);

		// The adapter is built only on the first reply, so later calls append to the same one; the
		// KTV flag and click listener are set just then.
		if (m_listview.getAdapter() == null) {
			m_mlAdapter = new FindUserListAdapter(this);
			m_listview.setAdapter(m_mlAdapter);
			m_mlAdapter.setKTV(true);
			m_mlAdapter.setOnListViewClick(onUserClick);
		}

		// A reply without the text "userlist" skips parsing and goes straight to the empty-view
		// handling below.
		if (strResult.contains("userlist")) {
			try {
				JSONObject jsonObj = new JSONObject(strResult);
				JSONArray jsonObjs = jsonObj.getJSONArray("userlist");

				// For an empty array the loading view set by doFindUser is only hidden, not
				// removed from the layout, before the not-found text is installed.
				if (jsonObjs.length() == 0) {
					// no results: hide the loading view and show the empty text
					m_listview.getEmptyView().setVisibility(View.GONE);
					UIUtil.setEmptyView(this, m_listview,
							R.string.empty_notfoundktv);
					return;
				}

				// KTV rows read only username and userid; a missing key throws, the catch below
				// logs it, and rows added before it stay.
				for (int i = 0; i < jsonObjs.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);
					String username = jsonObject.getString("username");
					int userid = jsonObject.getInt("userid");
					UserContext uc = new UserContext();
					uc.nickname = username;
					uc.userid = userid;
					m_mlAdapter.addData(uc);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		View view;
		// At this point the list's empty view is still the loading view from doFindUser, so it is
		// taken out of the parent layout before the list is refreshed.
		view = m_listview.getEmptyView();
		if (view != null)
			((ViewGroup) m_listview.getParent()).removeView(view);

		m_mlAdapter.notifyDataSetChanged();

		// Reached when parsing added no rows, for example after an exception on the first entry or
		// a reply without "userlist".
		if (m_mlAdapter.getCount() == 0) {
			UIUtil.setEmptyView(this, m_listview, R.string.empty_notfoundktv);
		}
	}

	/**
	 * Runs on the main thread through m_Handler with the raw reply from either user endpoint; the
	 * invite flag is fixed when the adapter is first built.
	 */
	protected void onFindUserComplete(String strResult) {

		System.out.println(strResult);

		if (m_listview.getAdapter() == null) {
			m_mlAdapter = new FindUserListAdapter(this);
			m_listview.setAdapter(m_mlAdapter);
			m_mlAdapter.setOnListViewClick(onUserClick);
			if (m_mode == CityMap.MODE_INVITE)
				m_mlAdapter.setInvite(true);
			else
				m_mlAdapter.setInvite(false);
		}

		// A null reply stops here after the adapter exists, leaving the loading view in place.
		if (strResult == null)
			return;

		if (strResult.contains("userlist")) {
			try {
				JSONObject jsonObj = new JSONObject(strResult);
				JSONArray jsonObjs = jsonObj.getJSONArray("userlist");

				if (jsonObjs.length() == 0) {
					// no results: hide the loading view and show the empty text
					m_listview.getEmptyView().setVisibility(View.GONE);
					if (m_mode == CityMap.MODE_INVITE) {
						UIUtil.setEmptyView(this, m_listview,
								R.string.empty_notfoundonlineuser);
						return;
					}
					UIUtil.setEmptyView(this, m_listview,
							R.string.empty_notfounduser);
					return;
				}

				// Each entry yields a UserContext with name, id, distance and online flag; in
				// normal mode "online":1 gives true and "online":0 gives false, while in invite
				// mode the "online" key is not read at all.
				for (int i = 0; i < jsonObjs.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);
					String username = jsonObject.getString("username");
					int userid = jsonObject.getInt("userid");
					double distance = jsonObject.getDouble("distance");
					boolean online = false;
					// in invite mode every listed user is online
					if (m_mode == CityMap.MODE_INVITE)
						online = true;
					else if (jsonObject.getInt("online") == 1)
						online = true;

					// skip the current user
					if (userid != m_usercontext.userid) {
						UserContext uc = new UserContext();
						uc.nickname = username;
						uc.userid = userid;
						uc.distance = distance;
						uc.online = online;
						m_mlAdapter.addData(uc);
					}
				}

				// Sorted once per reply, after every row from it has been added.
				m_mlAdapter.sortData();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		View view;
		view = m_listview.getEmptyView();
		if (view != null)
			((ViewGroup) m_listview.getParent()).removeView(view);

		m_mlAdapter.notifyDataSetChanged();

		if (m_mlAdapter.getCount() == 0) {
			if (m_mode == CityMap.MODE_INVITE)
				UIUtil.setEmptyView(this, m_listview,
						R.string.empty_notfoundonlineuser);
			else
				UIUtil.setEmptyView(this, m_listview,
						R.string.empty_notfounduser);
		}

		m_listview.setEmptyView(null);
	}

	/**
	 * Returns false when a KTV button click is refused (own entry or invite mode) and true for
	 * every other click, including image clicks that do nothing outside normal mode.
	 */
	OnListViewClick onUserClick = new OnListViewClick() {

		@Override
		public boolean OnListViewItemClick(Object object, int type) {
			boolean bHandle = false;
			UserContext uc = (UserContext) object;
			if (type == FindUserListAdapter.BUTTON_CLICK) {
				if (m_type == FIND_KTV) {
					if (m_usercontext.userid == uc.userid) {
						// ignore clicks on the user's own entry
						return bHandle;
					} else {
						// turn to KTVPage
						if (m_mode == CityMap.MODE_INVITE) {

							// in invite mode, cannot click this button
							UIUtil.showMessageDialog(
									FindUserByLocationResult.this,
									getLayoutInflater(),
									R.string.error_ktv_ininvitemode,
									Toast.LENGTH_SHORT);
							return bHandle;
						} else {
							// The KTV page is started by an action string, with the chosen row
							// passed as a Parcelable under the same key used for the profile page.
							Intent i = new Intent("com.dalrotro.activities.KTV");

							Bundle bundle = new Bundle();
							bundle.putParcelable(
									"com.dalrotro.activities.UserHome", uc);
							i.putExtras(bundle);

							startActivity(i);
							overridePendingTransition(
									android.R.anim.slide_in_left,
									android.R.anim.slide_out_right);
						}
					}
				} else if (m_type == FIND_USER) {
					// do invite
					onInvite(uc.userid);
				}
			} else if (type == FindUserListAdapter.IMAGE_CLICK) {
				// Profile pages open only in normal mode; in invite mode an image click does
				// nothing but is still reported as handled.
				if (m_mode == CityMap.MODE_NORMAL)
					onUserHome(uc);
			}

			bHandle = true;
			return bHandle;
		}
	};

	private void initView() {
		m_btnBack = (ImageView) findViewById(R.id.finduser_btnback);
		m_listview = (ListView) findViewById(R.id.finduser_list);
        m_tvTitle = (TextView)findViewById(R.id.finduser_title);

		// Footer row for a loading indicator, added before any adapter exists and kept hidden.
		m_loadMoreView = getLayoutInflater().inflate(R.layout.loadingview, null);
		m_listview.addFooterView(m_loadMoreView);
		m_loadMoreView.setVisibility(View.GONE);
	}

	private void setListener() {
		m_listview.setOnScrollListener(this);

        m_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
	}

	private void setData() {

		// The request starts before m_usercontext is loaded; this holds because the reply reaches
		// the completion methods as a main-thread message that cannot run until onCreate returns,
		// and by then the preferences below have been read.
		setUserData();

        if (m_type == FIND_USER)
            m_tvTitle.setText("\u5468\u8fb9\u6b4c\u624b");
        else if (m_type == FIND_KTV)
            m_tvTitle.setText("\u5468\u8fb9KTV");

		m_usercontext = UserContext.buildContextByPreferences(this);
	}

	private void doFindUser(final int find) {
		// A new full-size loading view is added to the list's parent and set as the list's empty
		// view, so ListView shows it while the adapter is missing or empty; the completion methods
		// later hide or remove it.
		final ListView lv = m_listview;
		View loadingView = getLayoutInflater().inflate(
				R.layout.webloadingview, null);
		loadingView.setVisibility(View.GONE);
		((ViewGroup) lv.getParent()).addView(loadingView,
				new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
						WindowManager.LayoutParams.FILL_PARENT));
		lv.setEmptyView(loadingView);

		String url = null;

		int type = 0;
		// Users in invite mode go to the login-status endpoint, other user searches to the
		// location endpoint, and KTV searches to the online-status endpoint; any other find value
		// leaves url null and the message code 0.
		if (find == FIND_USER) {
			if (m_mode == CityMap.MODE_INVITE)
				url = "http://203.0.113.1/kcity/web/get_user_by_loginstatu.php";
			else
				url = "http://203.0.113.1/kcity/web/get_user_by_location.php";
			type = WEB_FIND_USER_COMPLETE;
		} else if (find == FIND_KTV) {
			url = "http://203.0.113.1/kcity/web/get_user_by_onlinestatu.php";
			type = WEB_FIND_KTV_COMPLETE;
		}

		final String queryUrl = url;
		final int what = type;
		// The worker thread only performs the network call with the coordinates read in onCreate
		// and passes the raw reply to m_Handler.
		new Thread(new Runnable() {
			@Override
			public void run() {

				String keys[] = new String[2];
				String vals[] = new String[2];
				keys[0] = "latitude";
				keys[1] = "longitude";
				vals[0] = String.valueOf(m_latitude);
				vals[1] = String.valueOf(m_longitude);

				String jsonString = NetUtil.getJSONStringByParams(queryUrl,
						keys, vals);
				Message msg = m_Handler.obtainMessage();
				msg.what = what;
				msg.obj = jsonString;
				m_Handler.sendMessage(msg);
			}
		}).start();
	}

	private void setUserData() {

		doFindUser(m_type);
	}

	/**
	 * Example: first visible row 3 with 5 rows on screen gives a last visible index of 7.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// index of the last visible item
		m_visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Profile navigation used by image clicks in normal mode; the row travels as a Parcelable
	 * extra.
	 */
	private void onUserHome(UserContext uc) {
		Intent intent = new Intent(getApplicationContext(), UserHome.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("com.dalrotro.activities.UserHome", uc);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	protected void onInvite(final int dwUserID) {

		// An empty stored invite text is replaced by a built-in default message.
		String inviteString = Preferences.Get(this, "invitestring");
		if (inviteString.equals(""))
			inviteString = "\u9080\u8bf7\u60a8\u5230\u6211\u7684KTV\u4e00\u8d77K\u6b4c\u3002";
		final String hello = inviteString;

		String latitudeString = Preferences.Get(this, "Latitude");
		String longitudeString = Preferences.Get(this, "Longitude");
		// Joins the stored coordinate strings with a comma, e.g. "31.2" and "121.5" give
		// "31.2,121.5"; these come from saved preferences, not from this screen's m_latitude and
		// m_longitude.
		final String buildgeo = latitudeString + "," + longitudeString;

		// Sends sender, receiver, text, invite message type and position as five parameters; only
		// a non-empty reply is passed to the handler, so an empty reply shows nothing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] keys = new String[5];
				String[] vals = new String[5];
				keys[0] = "senderid";
				keys[1] = "receiverid";
				keys[2] = "message";
				keys[3] = "msgtype";
				keys[4] = "buildgeo";
				vals[0] = String.valueOf(m_usercontext.userid);
				vals[1] = String.valueOf(dwUserID);
				vals[2] = hello;
				vals[3] = String.valueOf(IGlobalDef.MSG_TYPE_USER_INVITE);
				vals[4] = buildgeo;
				String jsonString = NetUtil.getJSONStringByParams(
						"http://203.0.113.1/kcity/web/set_user_message.php", keys, vals);
				if (!jsonString.equals("")) {
					Message msg = m_Handler.obtainMessage();
					msg.what = WEB_INVITE_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();
	}

}
