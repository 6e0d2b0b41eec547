/*
 * Home screen of the client, built on the map library's MapActivity: it shows three swipeable
 * pages (recommended users, popular users, most-downloaded songs) and runs the app's background
 * work. onCreate registers a connectivity receiver whose callback fetches the page data and starts
 * a one-time location fix; that fix is uploaded, geocoded for activation reports, and enables a
 * TCP login to the location server. Two polling threads keep storing user messages and system
 * notices in a local SQLite table, refresh the unread badge and raise invite overlays. Worker
 * threads never touch views; they post Message codes to m_Handler, which runs the UI side on the
 * main thread. The same handler drives the song and APK downloads and the exit sequence, which
 * reports traffic and online time before Flash.Exit.
 */
package com.dalrotro.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotro.adapters.MainContentUserAdapter;
import com.dalrotro.adapters.MusicListAdapter;
import com.dalrotro.adapters.ViewPagerAdapter;
import com.dalrotro.config.NetConfig;
import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.MessageContext;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.FlatDialogButtonListener;
import com.dalrotro.listeners.INetworkReceiverSink;
import com.dalrotro.listeners.LocationListenerProxy;
import com.dalrotro.listeners.OnAvatarClickListener;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.listeners.OnLocationTcpPacketRecv;
import com.dalrotro.listeners.ViewPagerHeadOnClickListener;
import com.dalrotro.listeners.ViewPagerOnPageChangeListener;
import com.dalrotro.net.ClientSocket;
import com.dalrotro.socketsink.ClientLocationSocketSink;
import com.dalrotro.util.DatabaseHelper;
import com.dalrotro.util.IGlobalDef;
import com.dalrotro.util.Image;
import com.dalrotro.util.LEByteArrayOutput;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.StorageUitl;
import com.dalrotro.util.UIUtil;
import com.dalrotro.views.AppInfoView;
import com.dalrotro.views.FlatDialogView;
import com.dalrotro.views.MessageCenterView;
import com.sydedex.mapapi.core.SydeDexException;
import com.sydedex.mapapi.geocoder.Geocoder;
import com.sydedex.mapapi.location.LocationManagerProxy;
import com.sydedex.mapapi.map.MapActivity;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own avatar-click and location listener. The TCP socket sink is given
 * m_locationTcpRecv instead of this object. HandlerLeak is suppressed because m_Handler is an
 * anonymous Handler that holds a reference to the activity.
 */
@SuppressLint("HandlerLeak")
public class Main extends MapActivity implements OnAvatarClickListener,
		LocationListener, OnLocationTcpPacketRecv {
	/**
	 * Unread-message badge. setMessage fills it with the count from the message thread and hides
	 * it when the count is zero.
	 */
	TextView m_tvMessageCount = null;
	private ImageView m_btnMessageCenter = null;
	private ImageView m_btnKInfo = null;
	private LinearLayout m_btnSongNow = null;
	private LinearLayout m_btnKTV = null;
	private LinearLayout m_btnWalk = null;

	private LinearLayout m_menuVoice = null;
	private LinearLayout m_menuHome = null;
	private LinearLayout m_menuUserInfo = null;
	private LinearLayout m_menuCityMap = null;
	private LinearLayout m_menuMore = null;

	private TextView m_viewPagerHead1 = null;
	private TextView m_viewPagerHead2 = null;
	private TextView m_viewPagerHead3 = null;
	private ImageView m_Cursor = null;
	private List<View> m_listViews = null;

	private ViewPager m_viewPager = null;
	private UserContext m_usercontext = null;
	private FlatDialogView m_fdvExit = null;

	/**
	 * Loop flag for the message polling thread; onDestroy clears it and the loop exits after its
	 * current sleep.
	 */
	private boolean m_threadMsgGetRunning = false;
	/**
	 * TCP connection to the location server. autoLogin disconnects and replaces it on every retry,
	 * and the keepalive thread sends through whichever instance is current.
	 */
	private ClientSocket m_loginClient = null;
	private ClientLocationSocketSink m_loginSink = null;
	/**
	 * Bundle key under which a UserContext parcelable is passed to the KTV and UserHome screens.
	 */
	public static final String PAR_KEY = "com.dalrotro.activities.UserHome";
	private static final int CHECK_USER_ONLINE_COMPLETE = 4;
	private static final int GET_MSG_INTERVAL = 30000;
	private static final int GET_NOTICE_INTERVAL = 300000;
	public static final int WEB_NEW_VERSION = 1000;
	/**
	 * Every value here, and the IGlobalDef error codes, shares the single switch in m_Handler, so
	 * a new code must not reuse any existing value (1, 2, 3, 4, 10, 11, 20, 21, 100, 101, 128,
	 * 200, 1000, 1001, 1002, 10000).
	 */
	private static final int ON_ENDTRAFFIC_COMPLETE = 10000;
	private static final int DOWNLOAD_READ = 1001;
	private static final int DOWNLOAD_COMPLETE = 1002;
	private static final int DOWNLOAD_MUSIC_READ = 10;
	private static final int DOWNLOAD_MUSIC_COMPLETE = 11;
	private static final int DOWNLOAD_LYRIC_READ = 20;
	private static final int DOWNLOAD_LYRIC_COMPLETE = 21;

	/**
	 * Set by m_Handler when a page's JSON arrives. reloadData refetches only the pages whose flag
	 * is still false, so later connectivity changes do not reload data that has already been
	 * shown.
	 */
	private boolean m_getUserRecommSuccess = false;
	private boolean m_getBestMusicDataSuccess = false;
	private boolean m_getHeartthrobDataSuccess = false;

	protected WindowManager m_windowManger; // 窗口管理类
	protected TextView m_tvContentText;
	private Button m_btnAccept;
	private Button m_btnCancel;
	View m_invite;

	private static final int WEB_GET_USER_RECOMM = 1;
	private static final int WEB_GET_HEARTTHROB = 2;
	private static final int WEB_GET_DOWNLOAD = 3;
	private Dialog m_Dialog;
	private ProgressBar m_ProgressBar;

	private static final int WEB_SET_USER_LOCATION_COMPLETE = 200;
	private static final int ON_LOCATION_CHANGE = 100;
	private static final int ON_GET_MESSAGE_COMPLETE = 101;
	private static final int ON_GET_INVITE = 128;
	/**
	 * Passed to startListening as the minimum interval between updates (1000 ms) and the minimum
	 * movement (10 m).
	 */
	private static final long m_LocationUpdateMinTime = 1000;
	private static final float m_LocationUpdateMinDistance = 10;
	private LocationManagerProxy m_locationManager = null;
	private LocationListenerProxy m_LocationListener = null;
	/**
	 * Becomes true after the first fix is handled. It stops any further upload in
	 * setUserLocationData and stops startBackgroundLocation from being called again.
	 */
	private boolean m_bLocationComplete = false;
	private boolean m_threadNoticeGetRunning = true;

	/**
	 * Opens the log file at the root of external storage and truncates any previous log. If
	 * opening fails, dosLog stays null.
	 */
	protected void initlog() {
		logFile = new File(
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/KMC_Client.log");
		try {
			dosLog = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(logFile)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * writeUTF puts a two-byte length before each entry, so the file holds length-prefixed records
	 * rather than plain lines. Write errors are swallowed.
	 */
	protected void log(String strlog) {
		try {
			dosLog.writeUTF(strlog + "\n\r");
			dosLog.flush();
		} catch (IOException e) {

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters. The receiver's callback runs on the main thread only after onCreate
		// returns, so by then initView and setData have created the views and m_listViews that
		// reloadData needs. onCreate itself never fetches page data; the first reloadData and
		// startBackgroundLocation come only from that callback.
		super.onCreate(savedInstanceState);
		// Shared registry of live activities. acceptInvite and checkUserInKTV scan it for KMusic
		// and KTV instances.
		Flash.openActivities.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainactivity);
		m_intentFilter = new IntentFilter();
		m_intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		m_networkReceiver.setStatuSink(m_networkReceiverSink);
		registerReceiver(m_networkReceiver, m_intentFilter);
		// Takes the traffic and time baseline that endTrafficCount later subtracts from.
		startTrafficCount();
		// Writes "0" coordinates so the message thread will not attempt autoLogin until a real fix
		// has replaced them.
		resetLocation();
		initView();
		setListener();
		setData();
		getMenuStatu();
		checkNetwork();
		startMessageGetThread();
		startNoticeGetThread();
		getNewVersion();

		// The proxy check runs only on mobile data with no Wi-Fi.
		if (!NetUtil.IsWifiAvailable(this) && NetUtil.IsMobileAvailable(this)) {
			checkWapOrNet();
		}
		loginlog();
	}

	/**
	 * Records the app's total received plus sent bytes since boot, and the current time, in Flash.
	 * Example: a 5,000,000-byte baseline with 5,204,800 bytes at exit gives 204,800 bytes,
	 * reported as 200 KB. If the package lookup fails, neither value is set.
	 */
	private void startTrafficCount() {
		PackageManager packageManager = getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(
					"com.dalrotro.kmcclientrelease",
					PackageManager.GET_ACTIVITIES);
			int uid = applicationInfo.uid;
			Flash.trafficcount = TrafficStats.getUidRxBytes(uid)
					+ TrafficStats.getUidTxBytes(uid);
			Flash.onlinetimecount = System.currentTimeMillis();

			System.out.println(">>>>>>>Flash.trafficcount="
					+ Flash.trafficcount);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Turns the two Flash snapshots into deltas, then reports them on a worker thread. The worker
	 * always posts ON_ENDTRAFFIC_COMPLETE, whatever the server replies, and m_Handler then calls
	 * Flash.Exit, so this method is the exit path. The onlinetimecount guard leaves a zero start
	 * unchanged instead of turning it into the current epoch time.
	 */
	private void endTrafficCount() {
		PackageManager packageManager = getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(
					"com.dalrotro.kmcclientrelease",
					PackageManager.GET_ACTIVITIES);
			int uid = applicationInfo.uid;
			Flash.trafficcount = (TrafficStats.getUidRxBytes(uid) + TrafficStats
					.getUidTxBytes(uid))
					- Flash.trafficcount;
			if (Flash.onlinetimecount != 0) {
				Flash.onlinetimecount = System.currentTimeMillis()
						- Flash.onlinetimecount;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (Preferences.Get(this, "account").equals("")
				|| Preferences.Get(this, "password").equals("")) {
			finish();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] keys = new String[3];
				String[] vals = new String[3];
				keys[0] = "userid";
				keys[1] = "trafficcount";
				keys[2] = "onlinetime";
				vals[0] = String.valueOf(m_usercontext.userid);
				// Integer division truncates to whole kilobytes; 1,500 bytes is reported as 1.
				vals[1] = String.valueOf(Flash.trafficcount / 1024);
				vals[2] = String.valueOf(Flash.onlinetimecount);
				System.out.println("<<<<<<<<<Flash.trafficcount="
						+ Flash.trafficcount / 1024 + "KB");
				String jsonString = NetUtil.getJSONStringByParams(
						"http://203.0.113.10/kcity/web/set_app_traffic.php", keys, vals);
				System.out.println("<<<<<<<<<jsonString=" + jsonString);
				Message msg = m_Handler.obtainMessage();
				msg.what = ON_ENDTRAFFIC_COMPLETE;
				m_Handler.sendMessage(msg);
			}

		}).start();
	}

	/**
	 * Records a login on the server for the stored user. It relies on setData having built
	 * m_usercontext earlier in onCreate. Nothing is sent while the account or password preference
	 * is empty.
	 */
	private void loginlog() {
		if (Preferences.Get(this, "account").equals("")
				|| Preferences.Get(this, "password").equals("")) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] keys = new String[1];
				String[] vals = new String[1];
				keys[0] = "userid";

				vals[0] = String.valueOf(m_usercontext.userid);

				String jsonString = NetUtil.getJSONStringByParams(
						"http://203.0.113.10/kcity/web/set_user_loginlog.php", keys, vals);
				System.out.println("loginlog>>>" + jsonString);
			}

		}).start();
	}

	/**
	 * Opens a fresh TCP session to the location server carrying the user id and coordinates.
	 * Connect runs on a worker thread to keep network I/O off the main thread. The login outcome
	 * arrives later through m_locationTcpRecv, which sets m_loginServerSuccess. If no network is
	 * available, the new client is created but never connected, and the message thread tries again
	 * on its next pass.
	 */
	private void autoLogin(double latitude, double longitude) {
		if (Preferences.Get(this, "account").equals("")
				|| Preferences.Get(this, "password").equals("")) {
			return;
		}
		if (m_loginClient != null)
			m_loginClient.Disconnect(false);
		m_loginClient = new ClientSocket();
		m_loginSink = new ClientLocationSocketSink(m_loginClient,
				m_locationTcpRecv);
		m_loginClient.SetSocketSink(m_loginSink);
		m_loginSink.setUserInfo(m_usercontext.userid, latitude, longitude);
		if (NetUtil.IsNetAvailabe(this)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						boolean result = m_loginClient.Connect(
								NetConfig.LOCATIONSERVER_HOST,
								NetConfig.TCP_LOCATIONSERVER_PORT);
						System.out.println("connect " + result);
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("connect error");
					}
				}
			}).start();
		}
	}

	/**
	 * Copies the installed versionName and versionCode from the package manager into preferences;
	 * versioncode and version get the same value. verCode is not read, and the return value is
	 * constantly false.
	 */
	private boolean saveVersionInfo(int verCode) {
		int appversion = 0;
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo pi = packageManager.getPackageInfo(
					"com.dalrotro.kmcclientrelease",
					PackageManager.GET_ACTIVITIES);
			appversion = pi.versionCode;
			Preferences.Set(this, "versionname", pi.versionName);
			Preferences.Set(this, "versioncode", String.valueOf(appversion));
			Preferences.Set(this, "version", String.valueOf(appversion));

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}

	protected void setMessage(Object obj) {
		// obj is the boxed unread count that the message thread posted.
		int count = (Integer) obj;
		String result = String.valueOf(count);
		m_tvMessageCount.setText(result);

		if (count == 0) {
			m_tvMessageCount.setVisibility(View.GONE);
		} else {
			m_tvMessageCount.setVisibility(View.VISIBLE);
		}

	}

	private void resetLocation() {
		System.out.println("resetLocation");
		Preferences.Set(this, "Latitude", String.valueOf(0));
		Preferences.Set(this, "Longitude", String.valueOf(0));
		Preferences.Set(this, "cityname", "");
	}

	/**
	 * setUserLocationData must run before m_bLocationComplete is set, because it uploads only
	 * while the flag is still false. Listening then stops after this single fix, and appActive
	 * geocodes the same location.
	 */
	protected void setOnLocationChange(Location location) {
		Preferences.Set(this, "Latitude", String.valueOf(location.getLatitude()));
		Preferences.Set(this, "Longitude", String.valueOf(location.getLongitude()));
		setUserLocationData(location);
		m_bLocationComplete = true;
		disableMyLocation();
		appActive(location);
	}

	private void initView() {
		m_tvMessageCount = (TextView) this.findViewById(R.id.messagecount);
		m_btnMessageCenter = (ImageView) this.findViewById(R.id.messagebg);
		m_btnKInfo = (ImageView) this.findViewById(R.id.main_menu_klogo);
		m_btnSongNow = (LinearLayout) this.findViewById(R.id.viewKa);
		m_btnKTV = (LinearLayout) this.findViewById(R.id.viewKtv);
		m_btnWalk = (LinearLayout) this.findViewById(R.id.viewWalk);
		m_menuVoice = (LinearLayout) this.findViewById(R.id.menu_voice);
		m_menuHome = (LinearLayout) this.findViewById(R.id.menu_main_home);
		m_menuUserInfo = (LinearLayout) this
				.findViewById(R.id.menu_main_userinfo);
		m_menuCityMap = (LinearLayout) this.findViewById(R.id.menu_citymap);
		m_menuMore = (LinearLayout) this.findViewById(R.id.menu_more);

		m_viewPager = (ViewPager) this.findViewById(R.id.vPager);
		m_viewPagerHead1 = (TextView) this.findViewById(R.id.text1);
		m_viewPagerHead2 = (TextView) this.findViewById(R.id.text2);
		m_viewPagerHead3 = (TextView) this.findViewById(R.id.text3);
		m_Cursor = (ImageView) this.findViewById(R.id.cursor);
	}

	/**
	 * Splits the screen width into three tab slots. The cursor is one slot wide, so offset works
	 * out to zero; on a 1080-pixel screen that is 360 wide with offset 0. The order in which pages
	 * are added fixes the indexes that the loaders use: 0 is the recommended grid, 1 the
	 * popular-user grid and 2 the best-music list.
	 */
	private void setViewPagerData() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		int cursorWidth = screenW / 3;
		m_Cursor.setMaxWidth(cursorWidth);
		int offset = ((screenW / 3) - cursorWidth) / 2;
		m_viewPager
				.setOnPageChangeListener(new ViewPagerOnPageChangeListener(
						cursorWidth, offset, m_Cursor, null));
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		m_Cursor.setImageMatrix(matrix);
		m_listViews = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		m_listViews.add(inflater.inflate(R.layout.maincontent_recomm, null));
		m_listViews.add(inflater.inflate(R.layout.maincontent_best, null));
		m_listViews.add(inflater.inflate(R.layout.maincontent_hot, null));

		m_viewPager.setAdapter(new ViewPagerAdapter(m_listViews));
		m_viewPager.setCurrentItem(0);
	}

	/**
	 * Reads the "recommusers" array; each entry needs userid, nickname and username. A malformed
	 * entry ends the loop, but users added before it stay in the adapter.
	 */
	private void parseRecommUserJson(MainContentUserAdapter mlAdapter,
			String strResult) {
		try {
			JSONObject jsonObj;
			JSONArray jsonObjs;
			jsonObj = new JSONObject(strResult);
			jsonObjs = jsonObj.getJSONArray("recommusers");
			for (int i = 0; i < jsonObjs.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);
				UserContext userContext = new UserContext();
				userContext.userid = jsonObject.getInt("userid");
				userContext.nickname = jsonObject.getString("nickname");
				userContext.username = jsonObject.getString("username");

				mlAdapter.addData(userContext);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Make sure the web-loading placeholder is attached to each grid only once, even though
	 * reloadData can refetch after every connectivity change.
	 */
	private boolean m_loadingviewRecommUserDataExsit = false;
	private boolean m_loadingviewHeartthrobDataExsit = false;

	/**
	 * Builds a new adapter on every call, so a refetch replaces the grid contents instead of
	 * appending. Tile width is the screen width minus dip2px(10), divided by three: if that margin
	 * is 30 px on a 1080-pixel screen, each tile is 350 px wide. The loading placeholder is then
	 * swapped for the plain loading view.
	 */
	private void setRecommUserData(String strResult) {
		// 删除过期缓存
		StorageUitl.removeExpiredCache("cache_recommuser");
		// 获取屏幕大小
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels - Image.dip2px(this, 10);
		GridView gridView = (GridView) m_listViews.get(0).findViewById(
				R.id.maincontentrecomm_gridview);
		MainContentUserAdapter userAdapter = new MainContentUserAdapter(this,
				width / 3);
		parseRecommUserJson(userAdapter, strResult);
		userAdapter.setAvatarClickListener(this);
		gridView.setAdapter(userAdapter);
		// 设置点击无颜色效果
		gridView.setSelector(new ColorDrawable(0));

		View emptyView = this.getLayoutInflater().inflate(R.layout.loadingview,
				null);
		gridView.setEmptyView(emptyView);
	}

	/**
	 * Fetches the recommended users on a worker thread. An empty reply posts nothing, so
	 * m_getUserRecommSuccess stays false and the next available-network callback retries the
	 * fetch.
	 */
	private void getRecommUserData() {
		if (!m_loadingviewRecommUserDataExsit) {
			m_loadingviewRecommUserDataExsit = true;
			GridView gridView = (GridView) m_listViews.get(0).findViewById(
					R.id.maincontentrecomm_gridview);
			View emptyView = getLayoutInflater().inflate(
					R.layout.webloadingview, null);
			((ViewGroup) gridView.getParent()).addView(emptyView);
			gridView.setEmptyView(emptyView);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				String jsonString = NetUtil
						.getJSONString("http://203.0.113.10/kcity/web/get_user_recomm.php");
				if (!jsonString.equals("")) {
					Message msg = m_Handler.obtainMessage();
					msg.what = WEB_GET_USER_RECOMM;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}

		}).start();
	}

	/**
	 * Same flow as getRecommUserData, for the popular-user grid on page 1. An empty reply leaves
	 * m_getHeartthrobDataSuccess false so the fetch is retried later.
	 */
	private void getHeartthrobData() {
		if (!m_loadingviewHeartthrobDataExsit) {
			m_loadingviewHeartthrobDataExsit = true;
			GridView gridView = (GridView) m_listViews.get(1).findViewById(
					R.id.maincontentheartthrob_gridview);
			View emptyView = getLayoutInflater().inflate(
					R.layout.webloadingview, null);
			((ViewGroup) gridView.getParent()).addView(emptyView);
			gridView.setEmptyView(emptyView);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				String jsonString = NetUtil
						.getJSONString("http://203.0.113.10/kcity/web/get_follow_by_count.php");
				if (!jsonString.equals("")) {
					Message msg = m_Handler.obtainMessage();
					msg.what = WEB_GET_HEARTTHROB;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}

		}).start();
	}

	/**
	 * Reads the "heartthrob" array with the same per-user fields as the recommended list. A parse
	 * error keeps the users added before it.
	 */
	private void parseHearttrobUserJson(MainContentUserAdapter mlAdapter,
			String strResult) {
		try {
			JSONObject jsonObj;
			JSONArray jsonObjs;
			jsonObj = new JSONObject(strResult);
			jsonObjs = jsonObj.getJSONArray("heartthrob");
			for (int i = 0; i < jsonObjs.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);
				UserContext userContext = new UserContext();
				userContext.userid = jsonObject.getInt("userid");
				userContext.nickname = jsonObject.getString("nickname");
				userContext.username = jsonObject.getString("username");

				mlAdapter.addData(userContext);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same tile sizing as setRecommUserData but keeps the existing empty view and clears
	 * no cache.
	 */
	protected void setHeartthrobData(String strResult) {
		// 获取屏幕大小
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels - Image.dip2px(this, 10);
		GridView gridView = (GridView) m_listViews.get(1).findViewById(
				R.id.maincontentheartthrob_gridview);
		MainContentUserAdapter userAdapter = new MainContentUserAdapter(this,
				width / 3);
		parseHearttrobUserJson(userAdapter, strResult);
		userAdapter.setAvatarClickListener(this);
		gridView.setAdapter(userAdapter);
		// 设置点击无颜色效果
		gridView.setSelector(new ColorDrawable(0));
	}

	/**
	 * Attaches a new loading view on every call, unlike the two grid loaders. It starts GONE, and
	 * after setEmptyView the ListView shows it only while its adapter is empty.
	 */
	private void getBestMusicData() {
		ListView lv = (ListView) m_listViews.get(2).findViewById(R.id.bestmusic);

		View emptyView = getLayoutInflater().inflate(R.layout.webloadingview,
				null);
		emptyView.setVisibility(View.GONE);
		((ViewGroup) lv.getParent()).addView(emptyView,
				new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT));
		lv.setEmptyView(emptyView);

		new Thread(new Runnable() {
			@Override
			public void run() {
				String jsonString = NetUtil
						.getJSONString("http://203.0.113.10/kcity/web/get_download_by_count.php");
				if (!jsonString.equals("")) {
					Message msg = m_Handler.obtainMessage();
					msg.what = WEB_GET_DOWNLOAD;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}

		}).start();
	}

	/**
	 * Maps musicid, musicname and singername to id, title and author; a parse error keeps the
	 * songs added before it.
	 */
	private void parseBestMusicJson(MusicListAdapter mlAdapter,
			String strResult) {
		try {
			JSONObject jsonObj;
			JSONArray jsonObjs;
			jsonObj = new JSONObject(strResult);
			jsonObjs = jsonObj.getJSONArray("bestmusic");
			for (int i = 0; i < jsonObjs.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);
				MusicContext musicContext = new MusicContext();

				musicContext.id = jsonObject.getInt("musicid");
				musicContext.title = jsonObject.getString("musicname");
				musicContext.author = jsonObject.getString("singername");

				mlAdapter.addData(musicContext);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tapping a row goes to onDownloadMusicClick, which downloads the song or offers to sing it.
	 */
	protected void setBestMusicData(String strResult) {
		MusicListAdapter mlAdapter = new MusicListAdapter(this);
		mlAdapter.setOnListViewClick(onDownloadMusicClick);
		parseBestMusicJson(mlAdapter, strResult);
		ListView lv = (ListView) m_listViews.get(2).findViewById(R.id.bestmusic);
		lv.setAdapter(mlAdapter);
	}

	private void setData() {
		// m_usercontext is rebuilt from preferences in several places so that a login done on
		// another screen is picked up.
		m_usercontext = UserContext.buildContextByPreferences(this);

		setViewPagerData();
	}

	/**
	 * Called on each available-network callback. It refetches only the pages that have not yet
	 * loaded.
	 */
	private void reloadData() {
		if (!m_getUserRecommSuccess) {
			getRecommUserData();
		}
		if (!m_getHeartthrobDataSuccess) {
			getHeartthrobData();
		}
		if (!m_getBestMusicDataSuccess) {
			getBestMusicData();
		}
	}

	/**
	 * onTouch listeners return false so the touch still reaches the view's normal handling. Home
	 * and user info fire on ACTION_DOWN; KTV and walk fire on ACTION_UP, which arrives even if the
	 * finger has slid off the view. The voice menu and the sing-now tile both open SelectMusic,
	 * and the city-map menu and the walk tile both open CityMap.
	 */
	private void setListener() {
		m_btnMessageCenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMessageCenter();
			}
		});

		m_btnKInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onKInfo();
			};
		});
		m_menuVoice.setClickable(true);
		m_menuVoice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSongNow();
			}
		});

		m_menuHome.setClickable(true);
		m_menuHome.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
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
					onUserInfo();
				}
				return false;
			}
		});

		m_btnSongNow.setClickable(true);
		m_btnSongNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSongNow();
			}
		});

		m_btnKTV.setClickable(true);
		m_btnKTV.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					onKTV();
				}
				return false;
			}
		});
		m_btnWalk.setClickable(true);
		m_btnWalk.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					onWalk();
				}
				return false;
			}
		});
		m_menuCityMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onWalk();

			}
		});
		m_menuMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMore();
			}
		});
		// Each tab header jumps the pager to its index, matching the page order set in
		// setViewPagerData.
		m_viewPagerHead1.setOnClickListener(new ViewPagerHeadOnClickListener(0,
				m_viewPager));
		m_viewPagerHead2.setOnClickListener(new ViewPagerHeadOnClickListener(1,
				m_viewPager));
		m_viewPagerHead3.setOnClickListener(new ViewPagerHeadOnClickListener(2,
				m_viewPager));

	}

	private void getMenuStatu() {
		// Clears the stored menustatus value and reads nothing.
		Preferences.Set(this, "menustatus", "");
	}

	protected void onMore() {
		if (checkUser()) {
			Intent intent = new Intent(getApplicationContext(),
					UserFirends.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
	}

	private void onMessageCenter() {
		if (checkUser()) {
			MessageCenterView.buildView(this, this);
		}

	}

	private void onKInfo() {
		AppInfoView.buildView(this, this);
	}

	private void onSongNow() {
		Intent intent = new Intent(getApplicationContext(), SelectMusic.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	private void onHome() {

	}

	private void onUserInfo() {
		if (checkUser()) {
			Intent intent = new Intent(getApplicationContext(), SelfHome.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
	}

	/**
	 * Back never closes the screen directly. It is consumed and the exit confirmation is shown,
	 * and leaving then goes through endTrafficCount.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			showExitDialog("亲，您确认退出吗？");
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Exit dialog handlers. Confirming starts the traffic report, which ends in Flash.Exit;
	 * cancelling clears m_currentMusicContext.
	 */
	public FlatDialogButtonListener m_fdblExit = new FlatDialogButtonListener() {

		@Override
		public void OnButtons1_OK_Click(String strEditTextContent) {
		}

		@Override
		public void OnButtons2_OK_Click() {
			endTrafficCount();
		}

		@Override
		public void OnButtons2_CANCEL_Click() {
			m_currentMusicContext = null;
		}

		@Override
		public void OnButtons3_OK_Click() {
		}

		@Override
		public void OnButtons3_NEUTRAL_Click() {
		}

		@Override
		public void OnButtons3_CANCEL_Click() {

		}

	};

	/**
	 * The dialog is created on first use and reused for every later back press.
	 */
	private void showExitDialog(String strContentText) {
		if (m_fdvExit == null) {
			m_fdvExit = new FlatDialogView(this, R.style.notitledialog,
					R.layout.dialog_flatview);
		}
		m_fdvExit.setContentText(strContentText);
		m_fdvExit.show();
		m_fdvExit.SetButtonsText("退出", "取消", null);
		m_fdvExit.setButtonsType(FlatDialogView.BUTTON_TYPE_2);
		m_fdvExit.setButtonsListener(m_fdblExit);
	}

	/**
	 * Needs a network and a complete profile. The current user is passed to the KTV screen under
	 * PAR_KEY.
	 */
	private void onKTV() {
		m_usercontext = UserContext.buildContextByPreferences(this);
		if (!NetUtil.IsNetAvailabe(this)) {
			UIUtil.showMessageDialog(this, this.getLayoutInflater(),
					R.string.networkinvalid, Toast.LENGTH_LONG);
		} else {
			if (checkUser()) {
				Intent intent = new Intent("com.dalrotro.activities.KTV");
				Bundle bundle = new Bundle();
				bundle.putParcelable(PAR_KEY, m_usercontext);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		}
	}

	/**
	 * Only a network check; unlike onKTV it does not call checkUser.
	 */
	private void onWalk() {
		if (!NetUtil.IsNetAvailabe(this)) {
			UIUtil.showMessageDialog(this, this.getLayoutInflater(),
					R.string.networkinvalid, Toast.LENGTH_LONG);
		} else {
			Intent intent = new Intent("com.dalrotro.activities.CityMap");
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}

	}

	private void checkNetwork() {
		if (!NetUtil.IsNetAvailabe(this)) {
			UIUtil.showMessageDialog(this, this.getLayoutInflater(),
					R.string.networkinvalid, Toast.LENGTH_LONG);
		}
	}

	private void startWork() {
		Intent intent = new Intent(getApplicationContext(),
				UserLoginStartWork.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/**
	 * Has three outcomes. An empty account or password opens the login screen and returns false.
	 * Stored credentials with an empty nickname open profile setup and return false. Otherwise it
	 * returns true. Each caller proceeds only on true, so the user is redirected rather than
	 * blocked.
	 */
	private boolean checkUser() {
		boolean result = false;

		if (Preferences.Get(this, "account").equals("")
				|| Preferences.Get(this, "password").equals("")) {
			Intent intent = new Intent("com.dalrotro.activities.UserLogin");
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			result = false;
		} else if (Preferences.Get(this, "nickname").equals("")) {
			startWork();
			result = false;
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Tapping your own avatar opens your home screen through onUserInfo, with its profile check.
	 * Any other user opens UserHome with that user's context.
	 */
	@Override
	public void OnAvatarClick(UserContext uc) {
		m_usercontext = UserContext.buildContextByPreferences(this);
		if (uc.userid == m_usercontext.userid) {
			onUserInfo();
		} else {
			Intent intent = new Intent(getApplicationContext(), UserHome.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable(PAR_KEY, uc);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_usercontext = UserContext.buildContextByPreferences(this);

	}

	/**
	 * Passes only the availability of the active network to the sink. When there is no active
	 * network at all, getActiveNetworkInfo returns null and no callback is made.
	 */
	public class NetworkReceiver extends BroadcastReceiver {
		protected Context mContext;
		protected INetworkReceiverSink m_receiverSink = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			mContext = context;
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			if (m_receiverSink != null && activeNetInfo != null) {
				m_receiverSink.NetworkStatuChange(activeNetInfo.isAvailable());
			}
		}

		public void showToast(String info, Object object) {
		}

		public void setStatuSink(INetworkReceiverSink networkReceiverSink) {
			m_receiverSink = networkReceiverSink;
		}
	}

	private IntentFilter m_intentFilter; // 注册广播
	NetworkReceiver m_networkReceiver = new NetworkReceiver();
	/**
	 * On every connectivity callback, missing page data is refetched if the network is up.
	 * Location is started again until the first fix completes, whether or not the network is up.
	 */
	private INetworkReceiverSink m_networkReceiverSink = new INetworkReceiverSink() {
		@Override
		public void NetworkStatuChange(boolean isAvailable) {
			if (isAvailable) {
				reloadData();
			}
			if (!m_bLocationComplete) {
				startBackgroundLocation();
			}
		}
	};

	/**
	 * Created on the main thread, so every case runs there, and this switch is where worker
	 * results reach the views. Codes with no case, such as WEB_SET_USER_LOCATION_COMPLETE, fall to
	 * default and are dropped.
	 */
	private Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ON_ENDTRAFFIC_COMPLETE:
				Flash.Exit();
				break;
			case WEB_NEW_VERSION:
				onNewVersion((String) msg.obj);
				break;
			case ON_GET_MESSAGE_COMPLETE:
				setMessage(msg.obj);
				break;
			case ON_GET_INVITE:
				onInvite(msg.obj);
				break;
			case CHECK_USER_ONLINE_COMPLETE:
				onCheckUserOnlineComplete(msg.obj, msg.arg1);
				break;
			case WEB_GET_USER_RECOMM:
				// Success flags are set before the data is applied, so a parse failure still stops
				// later refetches of that page.
				m_getUserRecommSuccess = true;
				setRecommUserData((String) msg.obj);
				break;
			case WEB_GET_HEARTTHROB:
				m_getHeartthrobDataSuccess = true;
				setHeartthrobData((String) msg.obj);
				break;
			case WEB_GET_DOWNLOAD:
				m_getBestMusicDataSuccess = true;
				setBestMusicData((String) msg.obj);
				break;
			case ON_LOCATION_CHANGE:
				setOnLocationChange((Location) msg.obj);
				break;
			case DOWNLOAD_READ:
				m_ProgressBar.setProgress(msg.arg1);
				break;
			case DOWNLOAD_COMPLETE:
				onAppDownloadComplete();
				break;
			case DOWNLOAD_MUSIC_READ:
				m_ProgressBar.setProgress(msg.arg1);
				break;
			case DOWNLOAD_MUSIC_COMPLETE:
				// Status 0 marks this half of the song download as done. checkDownloadFile acts
				// only once neither half is still 1.
				m_downloadMusicStatu = 0;
				checkDownloadFile();
				break;
			case DOWNLOAD_LYRIC_READ:
				// Lyric progress is ignored, so the shared progress bar tracks the music file
				// only.
				break;
			case DOWNLOAD_LYRIC_COMPLETE:
				m_downloadLyricStatu = 0;
				checkDownloadFile();
				break;
			case IGlobalDef.ERROR_DONWLOAD_NET_INVALID:
				onErrorNetInvalid((String) msg.obj);
				break;
			case IGlobalDef.ERROR_DONWLOAD_WRITEERROR:
				onErrorWirte((String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * enableMyLocation runs on a worker thread. Because it registers only when no listener exists,
	 * repeated connectivity callbacks do not stack location listeners.
	 */
	private void startBackgroundLocation() {
		if (!m_bLocationComplete) {
			System.out.println("start location");
			m_locationManager = LocationManagerProxy.getInstance(this,
					getResources().getString(R.string.maps_api_key));
			new Thread(new Runnable() {
				@Override
				public void run() {
					enableMyLocation();
				}
			}).start();
		}
	}

	/**
	 * Location updates may arrive off the main thread, so the fix is forwarded through m_Handler.
	 * Null locations are ignored.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			Message msg = m_Handler.obtainMessage();
			msg.what = ON_LOCATION_CHANGE;
			msg.obj = location;
			m_Handler.sendMessage(msg);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Returns true without registering when a listener already exists; otherwise it returns
	 * whatever startListening reports.
	 */
	public boolean enableMyLocation() {
		boolean result = true;
		if (m_LocationListener == null) {
			m_LocationListener = new LocationListenerProxy(m_locationManager);
			result = m_LocationListener.startListening(this,
					m_LocationUpdateMinTime, m_LocationUpdateMinDistance);
		}
		return result;
	}

	/**
	 * Clearing the field lets a later enableMyLocation register a fresh listener.
	 */
	public void disableMyLocation() {
		if (m_LocationListener != null) {
			m_LocationListener.stopListening();
		}
		m_LocationListener = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Uploads the user id, the coordinates and the registered city name once, on the first fix and
	 * only when a network is available. regcityname is read on the main thread before the worker
	 * starts. The reply is posted as WEB_SET_USER_LOCATION_COMPLETE, which m_Handler does not
	 * handle.
	 */
	private void setUserLocationData(Location location) {
		if (!m_bLocationComplete && NetUtil.IsNetAvailabe(this)) {

			m_usercontext = UserContext.buildContextByPreferences(this);
			String regcityname = Preferences.Get(this, "regcityname");
			new Thread(new Runnable() {
				@Override
				public void run() {
					String[] keys = new String[4];
					String[] vals = new String[4];
					keys[0] = "userid";
					keys[1] = "latitude";
					keys[2] = "longitude";
					keys[3] = "geo";
					vals[0] = String.valueOf(m_usercontext.userid);
					vals[1] = String.valueOf(location.getLatitude());
					vals[2] = String.valueOf(location.getLongitude());
					vals[3] = String.valueOf(regcityname);
					String jsonString = NetUtil.getJSONStringByParams(
							"http://203.0.113.10/kcity/web/set_user_location.php", keys, vals);

					if (!jsonString.equals("")) {
						Message msg = m_Handler.obtainMessage();
						msg.what = WEB_SET_USER_LOCATION_COMPLETE;
						msg.obj = jsonString;
						m_Handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	/**
	 * Reverse-geocodes up to three addresses and uses only the first. Locality plus sub-locality
	 * is the place string. Activation is sent only while activeid is empty, and the position
	 * report only while activeposition is empty; cityname is stored every time. If the geocoder
	 * throws, activation falls back to a "latitude:longitude" string such as "31.2:121.5",
	 * whatever the value of activeid.
	 */
	private void appActive(Location location) {
		if (!NetUtil.IsNetAvailabe(this)) {
			return;
		}
		// 判断当前位置所在城市,通过高德API获取城市名,再send到服务器
		final String activeid = Preferences.Get(this, "activeid");
		final Geocoder coder = new Geocoder(this,
				getResources().getString(R.string.maps_api_key));
		final double latitude = location.getLatitude();
		final double longitude = location.getLongitude();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Address> address = coder.getFromLocation(latitude,
							longitude, 3);
					if (address == null || address.size() <= 0) {
						return;
					}
					if (activeid.equals("")) {
						// 第一次开机
						active(address.get(0).getLocality()
								+ address.get(0).getSubLocality());
						Preferences.Set(Main.this, "regcityname", address.get(0).getLocality()
								+ address.get(0).getSubLocality());
					}
					System.out.println(address.get(0).getLocality());
					Preferences.Set(Main.this, "cityname",
							address.get(0).getLocality());
					if (Preferences.Get(Main.this, "activeposition").equals("")) {
						activeposition(address.get(0).getLocality()
								+ address.get(0).getSubLocality());
					}
				} catch (SydeDexException e) {
					active(latitude + ":" + longitude);
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Sends the place string with the imei, simsn and simop preferences. Any reply other than
	 * "-10000" is stored as activeid. An empty reply stored here leaves activeid empty, so
	 * activation is tried again on a later launch.
	 */
	private void active(final String geo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] keys = new String[4];
				String[] vals = new String[4];
				keys[0] = "geo";
				keys[1] = "imei";
				keys[2] = "simsn";
				keys[3] = "simop";

				vals[0] = geo;
				vals[1] = Preferences.Get(Main.this, "imei");
				vals[2] = Preferences.Get(Main.this, "simsn");
				vals[3] = Preferences.Get(Main.this, "simop");

				String jsonString = NetUtil.getJSONStringByParams(
						"http://203.0.113.10/kcity/web/set_app_active.php", keys, vals);

				if (!jsonString.equals("-10000")) {
					Preferences.Set(Main.this, "activeid", jsonString);
				}
			}
		}).start();
	}

	/**
	 * Skipped when no user is logged in (userid 0). Only a reply of "0" records success; any other
	 * reply leaves activeposition empty, and the report is tried again on a later fix.
	 */
	private void activeposition(final String geo) {
		m_usercontext = UserContext.buildContextByPreferences(this);
		if (m_usercontext == null || m_usercontext.userid == 0) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] keys = new String[2];
				String[] vals = new String[2];
				keys[0] = "geo";
				keys[1] = "userid";
				vals[0] = geo;
				vals[1] = String.valueOf(m_usercontext.userid);
				String jsonString = NetUtil.getJSONStringByParams(
						"http://203.0.113.10/kcity/web/set_user_activeposition.php", keys, vals);

				if (jsonString.equals("0")) {
					Preferences.Set(Main.this, "activeposition", "success");
				}
			}
		}).start();
	}

	/**
	 * Download status per file: 1 while running, 0 when complete, -1 when failed.
	 * downloadMusicAndLyric resets both to 1.
	 */
	private int m_downloadMusicStatu = 1;
	private int m_downloadLyricStatu = 1;

	/**
	 * Tells which download failed from the path's extension: krc is the lyric, mp3 the song, and
	 * anything else the APK update. Only a song failure records m_errorFilePath, so after a
	 * lyric-only failure a finished song still leads checkDownloadFile to offer singing.
	 */
	protected void onErrorNetInvalid(String filePath) {
		if (filePath.endsWith("krc")) {
			m_downloadLyricStatu = -1;
			UIUtil.showMessageDialog(this, this.getLayoutInflater(),
					R.string.error_download_net_lyric_error, Toast.LENGTH_SHORT);
			checkDownloadFile();
		} else if (filePath.endsWith("mp3")) {
			UIUtil.showMessageDialog(this, this.getLayoutInflater(),
					R.string.error_download_net_music_error, Toast.LENGTH_SHORT);
			m_downloadMusicStatu = -1;
			m_errorFilePath = filePath;
			m_currentMusicContext = null;
			checkDownloadFile();
		} else {
			m_Dialog.dismiss();
			UIUtil.showMessageDialog(this, this.getLayoutInflater(),
					R.string.error_download_net_error, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Same routing as onErrorNetInvalid, for write failures instead of network failures.
	 */
	protected void onErrorWirte(String filePath) {
		if (filePath.endsWith("krc")) {
			m_downloadLyricStatu = -1;
			UIUtil.showMessageDialog(this, this.getLayoutInflater(),
					R.string.error_download_write_lryic_error,
					Toast.LENGTH_SHORT);
			checkDownloadFile();
		} else if (filePath.endsWith("mp3")) {
			m_downloadMusicStatu = -1;
			m_errorFilePath = filePath;
			UIUtil.showMessageDialog(this, this.getLayoutInflater(),
					R.string.error_download_write_music_error,
					Toast.LENGTH_SHORT);
			m_currentMusicContext = null;
			checkDownloadFile();
		} else {
			m_Dialog.dismiss();
			UIUtil.showMessageDialog(this, this.getLayoutInflater(),
					R.string.error_download_write_error, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Waits until neither file is still running. If the song failed, the failed mp3 and its paired
	 * krc are deleted; for example /sdcard/Kmusic/5.mp3 pairs with /sdcard/Lyric/5.krc. Otherwise
	 * the sing-or-later dialog opens. The progress dialog is closed in both cases.
	 */
	private void checkDownloadFile() {
		if (m_downloadLyricStatu != 1 && m_downloadMusicStatu != 1) {
			if (m_downloadMusicStatu != 0) {
				String pairedFilePath = "";
				if (m_errorFilePath.endsWith("krc")) {
					pairedFilePath = m_errorFilePath.replace("krc", "mp3").replace(
							"Lyric",
							"Kmusic");
				} else if (m_errorFilePath.endsWith("mp3")) {
					pairedFilePath = m_errorFilePath.replace("mp3", "krc").replace(
							"Kmusic",
							"Lyric");
				}
				StorageUitl.removeFile(m_errorFilePath);
				StorageUitl.removeFile(pairedFilePath);
			} else {
				showMusicOpDialog("歌曲下载完成，您要进行什么操作？");
			}
			m_Dialog.dismiss();
		}
	}

	/**
	 * Polls system notices every 300,000 ms (five minutes) while an account is stored. It uses its
	 * own helper on the shared "message" database and opens and closes the database on each pass.
	 */
	private void startNoticeGetThread() {
		m_dbNoticeHelper = new DatabaseHelper(this, "message", null, 4);
		m_usercontext = UserContext.buildContextByPreferences(this);
		m_threadNoticeGetRunning = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (m_threadNoticeGetRunning) {
					if (!Preferences.Get(Main.this, "account").equals("")) {
						m_usercontext = UserContext
								.buildContextByPreferences(Main.this);
						String[] keys = new String[1];
						String[] vals = new String[1];
						keys[0] = "userid";

						vals[0] = String.valueOf(m_usercontext.userid);

						String jsonString = NetUtil.getJSONStringByParams(
								"http://203.0.113.10/kcity/web/get_system_message.php", keys, vals);
						System.out.println(">>>getmessage:" + jsonString);

						SQLiteDatabase db = m_dbNoticeHelper
								.getWritableDatabase();
						if (db != null) {
							parseNoticeAndAddToDb(jsonString, db);
							db.close();
						}

					}
					try {
						Thread.sleep(GET_NOTICE_INTERVAL);
					} catch (Exception e) {
					}
				}
			}
		}).start();
	}

	/**
	 * Every 30,000 ms, for a stored account: retries the TCP login while it has not succeeded and
	 * real coordinates are stored, fetches new user messages into the database, and posts the
	 * unread count for the badge.
	 */
	private void startMessageGetThread() {
		m_dbHelper = new DatabaseHelper(this, "message", null, 4);
		m_usercontext = UserContext.buildContextByPreferences(this);
		m_threadMsgGetRunning = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (m_threadMsgGetRunning) {
					if (!Preferences.Get(Main.this, "account").equals("")) {
						m_usercontext = UserContext
								.buildContextByPreferences(Main.this);

						if (!m_loginServerSuccess) {
							System.out.println("message..........");
							String lat = Preferences.Get(Main.this, "Latitude");
							String lon = Preferences
									.Get(Main.this, "Longitude");
							// "0" is the placeholder written by resetLocation. A real fix is
							// stored via String.valueOf(double), for example "0.0", so it never
							// matches.
							if (!lat.equals("0") && !lon.equals("0")) {
								double latitude = java.lang.Double
										.parseDouble(lat);
								double longitude = java.lang.Double
										.parseDouble(lon);
								autoLogin(latitude, longitude);
							}
						}

						String[] keys = new String[1];
						String[] vals = new String[1];
						keys[0] = "userid";

						vals[0] = String.valueOf(m_usercontext.userid);

						String jsonString = NetUtil.getJSONStringByParams(
								"http://203.0.113.10/kcity/web/get_user_message.php", keys, vals);
						System.out.println(">>>getmessage:" + jsonString);

						SQLiteDatabase db = m_dbHelper.getWritableDatabase();
						if (db != null) {
							int count = parseMessageAndAddToDb(jsonString, db);
							Message msg = m_Handler.obtainMessage();
							msg.what = ON_GET_MESSAGE_COMPLETE;
							msg.obj = count;
							m_Handler.sendMessage(msg);
							db.close();
						}

					}
					try {
						Thread.sleep(GET_MSG_INTERVAL);
					} catch (Exception e) {
					}
				}
			}
		}).start();
	}

	/**
	 * Notices are stored as messages with sender id -1, an empty sender and an empty geo, plus the
	 * url. An entry is inserted only if its noticeid is higher than the saved highest, which is
	 * then raised. With saved 7, ids 8 and 9 are both inserted and 9 is saved; with ids 9 then 8,
	 * only 9 is inserted. The result is constantly 0.
	 */
	protected int parseNoticeAndAddToDb(String jsonString, SQLiteDatabase db) {
		JSONObject jsonObj;
		JSONArray jsonObjs;

		// A reply without the messagelist key is not parsed at all.
		boolean contains = jsonString.contains("messagelist");
		try {
			if (contains) {
				jsonObj = new JSONObject(jsonString);
				jsonObjs = jsonObj.getJSONArray("messagelist");
				for (int i = 0; i < jsonObjs.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);

					int userid = -1;
					String username = "";
					String message = jsonObject.getString("message");
					message = message.replace("'", "");
					username = username.replace("'", "");
					int noticeid = jsonObject.getInt("noticeid");
					int msgtype = jsonObject.getInt("msgtype");
					double buildtime = jsonObject.getDouble("buildtime");
					String geo = "";
					String url = jsonObject.getString("url");

					System.out.println(jsonString);
					boolean bUpdate = false;
					String saveNoticeID = Preferences.Get(this, "noticeid");
					if (saveNoticeID.equals("")
							|| Integer.parseInt(saveNoticeID) < noticeid) {
						Preferences.Set(this, "noticeid",
								String.valueOf(noticeid));
						bUpdate = true;
					}

					if (bUpdate) {
						String sql = "INSERT INTO message (senderid,sender,geo,msgtype,buildtime,msg,receiverid,url) VALUES (?,?,?,?,?,?,?,?);";
						db.execSQL(sql, new Object[] { userid, username, geo,
								msgtype, buildtime, message,
								m_usercontext.userid, url });
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Inserts every message in the reply for the current user. Each invite-type message also posts
	 * ON_GET_INVITE. The unread count is taken from the table even when the reply held no list, so
	 * the badge still reflects earlier unread rows.
	 */
	protected int parseMessageAndAddToDb(String jsonString, SQLiteDatabase db) {
		JSONObject jsonObj;
		JSONArray jsonObjs;
		if (jsonString.contains("messagelist")) {
			try {
				jsonObj = new JSONObject(jsonString);
				jsonObjs = jsonObj.getJSONArray("messagelist");
				for (int i = 0; i < jsonObjs.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);

					int userid = jsonObject.getInt("userid");
					String username = jsonObject.getString("username");
					String message = jsonObject.getString("message");
					message = message.replace("'", "");
					username = username.replace("'", "");
					int msgtype = jsonObject.getInt("msgtype");
					double buildtime = jsonObject.getDouble("buildtime");
					String geo = jsonObject.getString("geo");

					String sql = "INSERT INTO message (senderid,sender,geo,msgtype,buildtime,msg,receiverid) VALUES (?,?,?,?,?,?,?);";
					db.execSQL(sql, new Object[] { userid, username, geo,
							msgtype, buildtime, message, m_usercontext.userid });

					if (msgtype == IGlobalDef.MSG_TYPE_USER_INVITE) {
						MessageContext mc = new MessageContext();
						mc.senderID = userid;
						mc.sender = username;
						Message msg = m_Handler.obtainMessage();
						msg.what = ON_GET_INVITE;
						msg.obj = mc;
						m_Handler.sendMessage(msg);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String sqlQuery = "SELECT _id FROM message WHERE isread=0 AND receiverid="
				+ m_usercontext.userid + ";";

		Cursor cursor = db.rawQuery(sqlQuery, null);
		int result = cursor.getCount();
		cursor.close();

		return result;
	}

	/**
	 * Builds the invite prompt from the sender's name and passes the sender's id along for
	 * acceptInvite.
	 */
	protected void onInvite(Object obj) {
		MessageContext mc = (MessageContext) obj;
		showInviteDialog(mc.sender + "邀请您去Ta的KTV一起K歌，\r\n是否接受？",
				mc.senderID, mc.sender);
	}

	/**
	 * Closes the first open KMusic screen through onComplete, then checks whether the inviter is
	 * online before joining their KTV.
	 */
	private void acceptInvite(int dwUserID, String sendername) {
		// 如果在KMUSIC界面里则关闭了KMUSIC
		for (int i = 0; i < Flash.openActivities.size(); i++) {
			if (Flash.openActivities.get(i) instanceof KMusic) {
				KMusic kMusic = (KMusic) Flash.openActivities.get(i);
				kMusic.onComplete();
				break;
			}
		}
		UserContext uc = new UserContext();
		uc.userid = dwUserID;
		uc.nickname = sendername;
		checkUserOnline(uc);
	}

	/**
	 * A reply of exactly "0" means the user is online (arg1 1); any other reply, including an
	 * empty one, counts as offline.
	 */
	private void checkUserOnline(final UserContext uc) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] keys = new String[1];
				String[] vals = new String[1];
				keys[0] = "userid";

				vals[0] = String.valueOf(uc.userid);

				String jsonString = NetUtil.getJSONStringByParams(
						"http://203.0.113.10/kcity/web/check_user_online.php", keys, vals);
				int isOnline = 0;
				if (jsonString.equals("0")) {
					isOnline = 1;
				} else {
					isOnline = 0;
				}

				Message msg = m_Handler.obtainMessage();
				msg.what = CHECK_USER_ONLINE_COMPLETE;
				msg.obj = uc;
				msg.arg1 = isOnline;
				m_Handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Online opens KTV with the inviter's context under PAR_KEY; offline shows an error message
	 * instead.
	 */
	protected void onCheckUserOnlineComplete(Object obj, int isOnline) {
		UserContext uc = (UserContext) obj;
		if (isOnline == 1) {
			Intent intent = new Intent("com.dalrotro.activities.KTV");
			Bundle bundle = new Bundle();
			bundle.putParcelable(PAR_KEY, uc);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		} else {
			UIUtil.showMessageDialog(Main.this, Main.this.getLayoutInflater(),
					R.string.error_ktv_offline, Toast.LENGTH_SHORT);
		}

	}

	private boolean checkUserInKTV() {
		boolean result = false;
		for (int i = 0; i < Flash.openActivities.size(); i++) {
			if (Flash.openActivities.get(i) instanceof KTV) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * True while an invite overlay is on screen. While it is set, further invites are ignored
	 * instead of stacked.
	 */
	private boolean m_bInvite = false;

	/**
	 * Shows the invite as a system-alert overlay through the application's WindowManager, so it
	 * can appear above whichever activity is in front; that window type needs the
	 * SYSTEM_ALERT_WINDOW permission. NOT_FOCUSABLE plus NOT_TOUCH_MODAL lets touches outside the
	 * strip reach the windows beneath. Both buttons remove the overlay and clear m_bInvite; accept
	 * also calls acceptInvite. Nothing is shown while the user is already in a KTV screen.
	 */
	private void showInviteDialog(String message, int senderid, String sendername) {
		if (checkUserInKTV() || m_bInvite) {
			return;
		}
		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		m_windowManger = wm;
		LayoutParams para = new LayoutParams();
		para.flags = LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_NOT_TOUCH_MODAL;
		para.type = LayoutParams.TYPE_SYSTEM_ALERT;
		para.gravity = Gravity.BOTTOM;
		para.width = LayoutParams.FILL_PARENT;
		para.height = LayoutParams.WRAP_CONTENT;
		para.format = PixelFormat.RGBA_8888;
		m_invite = LayoutInflater.from(this).inflate(
				com.dalrotro.kmcclientrelease.R.layout.inviteview, null);
		para.windowAnimations = android.R.style.Animation_InputMethod;
		m_btnAccept = (Button) m_invite
				.findViewById(R.id.dialog_btn_buttons_2_ok);
		m_btnCancel = (Button) m_invite
				.findViewById(R.id.dialog_btn_buttons_2_cancel);
		m_tvContentText = (TextView) m_invite
				.findViewById(R.id.dialog_contenttext);
		m_tvContentText.setText(message);
		m_btnAccept.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_windowManger != null) {
					m_windowManger.removeView(m_invite);
					acceptInvite(senderid, sendername);
					m_bInvite = false;
				}
			}
		});
		m_btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_windowManger != null) {
					m_windowManger.removeView(m_invite);
					m_bInvite = false;
				}
			}
		});
		m_invite.setBackgroundColor(Color.parseColor("#80434343"));
		wm.addView(m_invite, para);
		m_bInvite = true;
	}

	/**
	 * Interface methods left empty. Login results from the socket sink go to m_locationTcpRecv,
	 * not to this activity.
	 */
	@Override
	public void OnUserLoginSuccess(byte[] pBuffer, int wDataSize) {

	}

	@Override
	public void OnUserLoginError(byte[] pBuffer, int wDataSize) {
	}

	/**
	 * m_dbHelper and m_dbNoticeHelper open the same "message" database, each used by its own
	 * polling thread.
	 */
	private DatabaseHelper m_dbHelper;
	private DatabaseHelper m_dbNoticeHelper;
	private File logFile;
	private DataOutputStream dosLog;
	/**
	 * Written from the socket callback and read by the message thread. While it is false, that
	 * thread keeps calling autoLogin.
	 */
	private boolean m_loginServerSuccess = false;

	/**
	 * A successful login starts the one-second keepalive; a login error resets the flag so the
	 * message thread tries to log in again.
	 */
	private OnLocationTcpPacketRecv m_locationTcpRecv = new OnLocationTcpPacketRecv() {
		@Override
		public void OnUserLoginSuccess(byte[] pBuffer, int wDataSize) {
			System.out.println("login success");
			m_loginServerSuccess = true;
			startDetectSocketThread();
		}

		@Override
		public void OnUserLoginError(byte[] pBuffer, int wDataSize) {
			m_loginServerSuccess = false;
		}
	};

	/**
	 * Sends the installed versionCode, or 0 if the package lookup fails. Any non-empty reply opens
	 * the update dialog through WEB_NEW_VERSION.
	 */
	private void getNewVersion() {
		int appversion = 0;
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo pi = packageManager.getPackageInfo(
					"com.dalrotro.kmcclientrelease",
					PackageManager.GET_ACTIVITIES);
			appversion = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		final int versionCode = appversion;
		saveVersionInfo(versionCode);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] keys = new String[1];
				String[] vals = new String[1];
				keys[0] = "version";
				vals[0] = String.valueOf(versionCode);

				String jsonString = NetUtil.getJSONStringByParams(
						"http://203.0.113.10/kcity/web/check_app_version.php", keys, vals);

				System.out.println("versionCode=" + jsonString);

				if (!jsonString.equals("")) {
					Message msg = m_Handler.obtainMessage();
					msg.what = WEB_NEW_VERSION;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}

			}

		}).start();
	}

	/**
	 * Keeps the info text of the last array entry. If parsing fails, info stays empty and the
	 * update dialog is still shown.
	 */
	protected void onNewVersion(String strResult) {
		JSONObject jsonObj;
		JSONArray jsonObjs;
		String info = "";
		try {

			jsonObj = new JSONObject(strResult);
			jsonObjs = jsonObj.getJSONArray("appupdateinfo");
			for (int i = 0; i < jsonObjs.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);

				@SuppressWarnings("unused")
				int version = jsonObject.getInt("version");
				info = jsonObject.getString("info");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		showUpdateAppDialog(info);
	}

	/**
	 * Not cancelable, so back cannot dismiss it while the download is posting progress.
	 * m_ProgressBar and m_Dialog are shared with the song download dialog, so the handler updates
	 * whichever dialog was created last.
	 */
	private void showDownloadDialog() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.dialog_download, null);
		TextView title = (TextView) layout.findViewById(R.id.download_title);
		title.setText("新版本下载中...");

		m_ProgressBar = (ProgressBar) layout.findViewById(R.id.downloadprogress);
		m_ProgressBar.setProgress(0);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(null);
		builder.setCancelable(false);
		m_Dialog = builder.create();
		m_Dialog.show();
		Window window = m_Dialog.getWindow();
		window.setContentView(layout);
	}

	/**
	 * The downloaded APK is handed to the package installer only if isSignedAsInstalledApp accepts
	 * it; otherwise the file is deleted and an error is shown. The activity finishes before the
	 * installer is started.
	 */
	protected void onAppDownloadComplete() {
		m_Dialog.dismiss();
		String fileName = StorageUitl.getAPKPath();
		if (!isSignedAsInstalledApp(fileName)) {
			StorageUitl.removeFile(fileName);
			UIUtil.showMessageDialog(this, this.getLayoutInflater(),
					R.string.error_download_net_error, Toast.LENGTH_SHORT);
			return;
		}
		finish();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(fileName)),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Returns false if the archive cannot be read, carries no signatures, or names a different
	 * package. Otherwise it compares the archive's signature array with the installed app's using
	 * Arrays.equals, which needs the same length and equal signatures in the same order.
	 */
	private boolean isSignedAsInstalledApp(String apkPath) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same as showDownloadDialog but without a title line.
	 */
	private void showDownloadMusicDialog() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.dialog_download, null);

		m_ProgressBar = (ProgressBar) layout.findViewById(R.id.downloadprogress);
		m_ProgressBar.setProgress(0);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(null);
		builder.setCancelable(false);
		m_Dialog = builder.create();
		m_Dialog.show();
		Window window = m_Dialog.getWindow();
		window.setContentView(layout);
	}

	/**
	 * The song chosen from the best-music list. The sing button reads it, and a failed song
	 * download clears it.
	 */
	private MusicContext m_currentMusicContext = null;

	/**
	 * A song already on the device skips the download and goes straight to the sing-or-later
	 * dialog.
	 */
	OnListViewClick onDownloadMusicClick = new OnListViewClick() {
		@Override
		public boolean OnListViewItemClick(Object object, int type) {
			MusicContext musicContext = (MusicContext) object;
			m_currentMusicContext = musicContext;
			if (!checkMusicExist(musicContext)) {
				showDownloadMusicDialog();
				downloadMusicAndLyric(musicContext);
			} else {
				showMusicOpDialog("您已经下载过这首歌了，您要进行什么操作？");
			}
			return true;
		}
	};

	private boolean checkMusicExist(MusicContext musicContext) {
		if (musicContext == null) {
			return false;
		}
		return musicContext.checkMusicExist();

	}

	/**
	 * Both statuses are reset before either thread starts, so checkDownloadFile cannot act on
	 * values left over from an earlier song. The song thread first reports the download to the
	 * server and then fetches the mp3; the lyric file downloads in parallel on its own thread.
	 */
	private void downloadMusicAndLyric(final MusicContext musicContext) {
		m_downloadMusicStatu = 1;
		m_downloadLyricStatu = 1;
		m_errorFilePath = "";

		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] keys = new String[2];
				String[] vals = new String[2];
				keys[0] = "musicid";
				keys[1] = "userid";

				vals[0] = String.valueOf(musicContext.id);
				vals[1] = String.valueOf(m_usercontext.userid);

				NetUtil.getJSONStringByParams(
						"http://203.0.113.10/kcity/web/set_download_incr.php", keys, vals);

				String musicPath = musicContext.getMusicDownloadPath();
				String storagePath = musicContext.getMusicPath();
				NetUtil.DownloadFile(musicPath, storagePath,
						DOWNLOAD_MUSIC_READ, DOWNLOAD_MUSIC_COMPLETE, m_Handler);
			}
		}).start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				String lyricPath = musicContext.getLyricDownloadPath();
				String storagePath = musicContext.getLyricPath();
				NetUtil.DownloadFile(lyricPath, storagePath,
						DOWNLOAD_LYRIC_READ, DOWNLOAD_LYRIC_COMPLETE, m_Handler);
			}
		}).start();

	}

	/**
	 * Sing opens KMusic with m_currentMusicContext under the KMusic bundle key; later does
	 * nothing.
	 */
	public FlatDialogButtonListener m_fdblDownloadMusic = new FlatDialogButtonListener() {

		@Override
		public void OnButtons1_OK_Click(String strEditTextContent) {
		}

		@Override
		public void OnButtons2_OK_Click() {
			Intent intent = new Intent(getApplicationContext(), KMusic.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("com.dalrotro.activities.KMusic",
					m_currentMusicContext);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}

		@Override
		public void OnButtons2_CANCEL_Click() {
		}

		@Override
		public void OnButtons3_OK_Click() {
		}

		@Override
		public void OnButtons3_NEUTRAL_Click() {
		}

		@Override
		public void OnButtons3_CANCEL_Click() {

		}

	};

	private FlatDialogView m_fdvMusicOp = null;
	private String m_errorFilePath = "";

	private void showMusicOpDialog(String strContentText) {
		if (m_fdvMusicOp == null) {
			m_fdvMusicOp = new FlatDialogView(this, R.style.notitledialog,
					R.layout.dialog_flatview);
		}
		m_fdvMusicOp.setContentText(strContentText);
		m_fdvMusicOp.show();
		m_fdvMusicOp.SetButtonsText("演唱", "下次", null);
		m_fdvMusicOp.setButtonsType(FlatDialogView.BUTTON_TYPE_2);
		m_fdvMusicOp.setButtonsListener(m_fdblDownloadMusic);
	}

	/**
	 * A non-empty default proxy host means a proxied mobile APN is in use, so the APN settings
	 * screen opens with a hint. A null host is treated as no proxy.
	 */
	private void checkWapOrNet() {
		String host = android.net.Proxy.getDefaultHost();
		System.out.println("checkwaporet = " + host);
		if (host == null) {
			host = "";
		}
		if (!host.equals("")) {
			Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
			startActivity(intent);
			UIUtil.showMessageDialog(this, this.getLayoutInflater(),
					R.string.apn_setting, Toast.LENGTH_LONG);
		}
	}

	private FlatDialogView m_fdvUpdateOp = null;

	/**
	 * The dialog is created once with the long layout, which fits longer release notes.
	 */
	private void showUpdateAppDialog(String strContentText) {
		if (m_fdvUpdateOp == null) {
			m_fdvUpdateOp = new FlatDialogView(this, R.style.notitledialog,
					R.layout.dialog_flatview_long);
		}
		m_fdvUpdateOp.setContentText(strContentText);
		m_fdvUpdateOp.show();
		m_fdvUpdateOp.SetButtonsText("马上更新", "下次更新", null);
		m_fdvUpdateOp.setButtonsType(FlatDialogView.BUTTON_TYPE_2);
		m_fdvUpdateOp.setButtonsListener(m_fdblAppUpdate);
	}

	/**
	 * Update-now shows the progress dialog first, so m_ProgressBar exists before DOWNLOAD_READ
	 * messages arrive, then downloads the APK on a worker thread.
	 */
	public FlatDialogButtonListener m_fdblAppUpdate = new FlatDialogButtonListener() {

		@Override
		public void OnButtons1_OK_Click(String strEditTextContent) {
		}

		@Override
		public void OnButtons2_OK_Click() {

			showDownloadDialog();
			new Thread(new Runnable() {
				@Override
				public void run() {
					String urlString = "http://203.0.113.10/kcity/app/kcity.apk";
					String storagePath = StorageUitl.getAPKPath();
					NetUtil.DownloadFile(urlString, storagePath,
							DOWNLOAD_READ, DOWNLOAD_COMPLETE,
							m_Handler);
				}
			}).start();
		}

		@Override
		public void OnButtons2_CANCEL_Click() {
		}

		@Override
		public void OnButtons3_OK_Click() {
		}

		@Override
		public void OnButtons3_NEUTRAL_Click() {
		}

		@Override
		public void OnButtons3_CANCEL_Click() {

		}

	};

	private boolean m_bDetectFlag = false;

	/**
	 * Sends one zero byte with the NET_DETECT_SOCKET command every second over the current login
	 * client until onDestroy clears m_bDetectFlag.
	 */
	private void startDetectSocketThread() {
		m_bDetectFlag = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (m_bDetectFlag) {
					LEByteArrayOutput lebao = new LEByteArrayOutput();
					lebao.writeByte((byte) 0);
					int dwDataSize = 1;
					byte[] buf = lebao.toByteArray();
					m_loginClient.SendData(IGlobalDef.NET_DETECT_SOCKET, 0, buf, dwDataSize);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		// The loops see their flags only after waking, so they may run for up to one more interval
		// (1 s, 30 s or 5 minutes). The receiver is unregistered to match the registration in
		// onCreate.
		m_bDetectFlag = false;
		m_threadMsgGetRunning = false;
		m_threadNoticeGetRunning = false;
		if (m_loginClient != null)
			m_loginClient.Disconnect(false);
		unregisterReceiver(m_networkReceiver);
		super.onDestroy();
	}
}
