/*
 * Shows another user's home page: a photo flipper, a three-page pager with that user's uploaded
 * songs, albums and a KTV entry button, plus follow, hello and mask controls. Each server request
 * runs on a new background thread that posts the returned string to m_Handler under a message
 * code, and the handler runs the matching on...Complete method on the main thread to parse the
 * reply and update views. The viewed user comes from the intent extra, the signed-in user from
 * preferences, and most requests carry both ids. onCreate must run initView, setData and
 * setListener in that order, because setData builds the pager pages that the listeners and result
 * handlers look up. Follow state is kept in m_myfriendsList and the "follow" preference, which
 * onResume reads back.
 */
package com.dalrotro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalrotro.adapters.UserAblumListAdapter;
import com.dalrotro.adapters.UserMusicListAdapter;
import com.dalrotro.adapters.ViewPagerAdapter;
import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.ExPageChangeListener;
import com.dalrotro.listeners.FlatDialogButtonListener;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.listeners.ViewPagerHeadOnClickListener;
import com.dalrotro.listeners.ViewPagerOnPageChangeListener;
import com.dalrotro.util.IGlobalDef;
import com.dalrotro.util.ImageLoader;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.UIUtil;
import com.dalrotro.views.FlatDialogView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for one viewed profile; page-change callbacks come through ExPageChangeListener, and
 * all network results come back through m_Handler.
 */
@SuppressLint("HandlerLeak")
public class UserHome extends Activity implements ExPageChangeListener{
	// 操作消息
	private static final int GET_GALLERY_LIST_COMPLETE = 1;
	/**
	 * Each code is set as Message.what by exactly one worker thread and dispatched in m_Handler,
	 * so the values must stay distinct.
	 */
	private static final int GET_UPLOAD_MUSIC_COMPLETE = 2;
	private static final int GET_ABLUM_COMPLETE = 3;
	private static final int CHECK_USER_ONLINE_COMPLETE = 4;
	private static final int SET_USER_HELLO_COMPLETE = 5;
	private static final int SET_USER_FOLLOW_COMPLETE = 6;
	private static final int GET_USER_MYFRIENDS = 7;
	private static final int SET_USER_FOLLOW_CANCEL_COMPLETE = 8;
	private static final int CHECK_USER_MASK_COMPLETE = 9;
	private static final int SET_USER_MASK_COMPLETE = 10;
	// 传递的参数
	public final static String PAR_KEY = "com.dalrotro.activities.Player";
	/**
	 * Profile being viewed, read from the intent extra in onCreate; its userid is the target of
	 * every load request and the receiver of hello, follow and mask requests.
	 */
	private UserContext m_ownusercontext;
	// 多列表项
	private List<View> m_listViews = null;
	private ViewPager m_viewPager = null;
	/**
	 * Number of pager pages; used to divide the screen width for the cursor, so it must match the
	 * three pages added in setViewPagerData and the three head labels.
	 */
	private int pagerCount = 3;
	private TextView m_viewPagerHead1, m_viewPagerHead2, m_viewPagerHead3;
	private ImageView m_Cursor = null;
	// 顶部
	private ImageView m_btnBack = null;
	private Button m_btnMask;
	private TextView m_tvUserHomeTitle = null;
	/**
	 * Footer label whose text shows whether the viewed user is in m_myfriendsList; every path that
	 * adds or removes that id also resets this text.
	 */
	private TextView m_txtFollow = null;
	// 页脚
	private LinearLayout m_btnFollow, m_btnHello;
	private Button m_btnGotoKTV;
	/**
	 * Signed-in user built from preferences in setData and rebuilt in onHello; its userid is the
	 * sender or follower in requests.
	 */
	private UserContext m_usercontext;

	/**
	 * Set only from the online-check reply; read immediately afterwards in the same method.
	 */
	private boolean m_targetUserOnline = false;
	private ImageLoader m_ImageLoader;

	
	@SuppressLint("HandlerLeak")
	private Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_GALLERY_LIST_COMPLETE:
				onGetListComplete(msg.obj);
				break;
			case GET_UPLOAD_MUSIC_COMPLETE:
				onGetUploadMusicComplete(msg.obj);
				break;
			case GET_ABLUM_COMPLETE:
				onGetAblumComplete(msg.obj);
				break;
			case CHECK_USER_ONLINE_COMPLETE:
				onCheckUserOnlineComplete(msg.obj);
				break;
			case SET_USER_HELLO_COMPLETE:
				onHelloComplete(msg.obj);
				break;
			case SET_USER_FOLLOW_COMPLETE:
				onFollowComplete(msg.obj);
				break;
			case GET_USER_MYFRIENDS:
				onGetMyFriends(msg.obj);
				break;
			case SET_USER_FOLLOW_CANCEL_COMPLETE:
				onSetFollowCancelComplete();
				break;
			case CHECK_USER_MASK_COMPLETE:
				onCheckUserMaskComplete(msg.obj);
				break;
			case SET_USER_MASK_COMPLETE:
				onSetMaskComplete(msg.obj);
				break;
			}
		}
	};
	// 视图滑动
	private ViewFlipper m_viewFlipper;
	private RelativeLayout m_galleryView;
	/**
	 * Ids of users the signed-in user follows; filled from the server in onGetMyFriends and kept
	 * in step with local follow actions and the "follow" preference. Lookups autobox the int
	 * userid to Integer.
	 */
	private List<Integer> m_myfriendsList = new ArrayList<Integer>();
	/**
	 * Only ever incremented, so onHello sends at most one hello per activity instance, even if
	 * that request fails.
	 */
	private int m_helloCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Flash.openActivities.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userotheractivity);
		// 得到Intent
		m_ownusercontext = getIntent().getParcelableExtra("com.dalrotro.activities.UserHome");
		// Clearing the flag means the onResume that follows onCreate finds neither "1" nor "0" and
		// leaves the follow label to the server's friend list.
		Preferences.Set(this, "follow", "");
		initView();
		setData();
		setListener();
	}

	/**
	 * Runs after an unfollow request returns a non-empty reply; the reply body is not checked, the
	 * viewed id is dropped from the list and the label goes back to the unfollowed text.
	 */
	protected void onSetFollowCancelComplete() {
		int dwUserID = m_ownusercontext.userid;
		// indexOf gives -1 when the id is absent, so nothing is removed; remove(p) with an int
		// removes by position, not by value.
		int p = m_myfriendsList.indexOf(dwUserID);
		if (p != -1)
			m_myfriendsList.remove(p);
		m_txtFollow.setText("关注");
	}

	/**
	 * Expects {"myfriends":[{"uid":...},...]} and appends each uid; a parse error stops the loop
	 * but keeps the ids already added.
	 */
	protected void onGetMyFriends(Object obj) {
		String strResult = (String) obj;
		if (strResult.contains("myfriends")) {
			try {
				JSONObject jObject = new JSONObject(strResult);
				JSONArray jsonObjs = jObject.getJSONArray("myfriends");
				for (int i = 0; i < jsonObjs.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);
					int dwUserID = jsonObject.getInt("uid");
					m_myfriendsList.add(dwUserID);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The label changes only when the viewed user is among the followed ids; otherwise it
			// keeps its layout text.
			if (m_myfriendsList.contains(m_ownusercontext.userid))
				m_txtFollow.setText("取消关注");
		}
	}

	/**
	 * Only the reply "0" shows the success dialog; any other code is silent, and the list and
	 * label were already changed in onFollow.
	 */
	protected void onFollowComplete(Object obj) {
		String code = (String) obj;
		if (code.equals("0"))
			UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.message_userhome_follow_complete, 0);
	}

	/**
	 * Same rule as onFollowComplete: "0" shows the success dialog, anything else shows nothing.
	 */
	protected void onHelloComplete(Object obj) {
		String strResult = (String) obj;
		if (strResult.equals("0"))
			UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.message_userhome_hello_complete, 0);
	}

	/**
	 * Reply "0" means the viewed user is online, and the KTV screen is opened with that user under
	 * the same extra key this activity was started with. Any other reply clears m_joining so the
	 * button works again, then shows the offline message. On success m_joining stays true until
	 * onResume.
	 */
	protected void onCheckUserOnlineComplete(Object obj) {
		String strResult = (String) obj;
		if (strResult.equals("0"))
			m_targetUserOnline = true;
		else
			m_targetUserOnline = false;
		if (m_targetUserOnline) {
			Intent intent = new Intent("com.dalrotro.activities.KTV");
			Bundle bundle = new Bundle();
			bundle.putParcelable("com.dalrotro.activities.UserHome", m_ownusercontext);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
		else {
			m_joining = false;
			UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.error_ktv_offline, 0);
		}
	}

	/**
	 * Builds a fresh song adapter for page 0. For
	 * {"uploadmusic":[{"musicname":"A","singername":"B","musicid":7}]} it adds one row titled A by
	 * B with id 7. A reply without the key, or a parse error, gives a shorter or empty list and
	 * the empty view.
	 */
	protected void onGetUploadMusicComplete(Object obj) {
		String strResult = (String) obj;
		UserMusicListAdapter mlAdapter = new UserMusicListAdapter(this);
		// 设置为音乐ICON
		mlAdapter.setIconResID(R.drawable.icon_music);
		// 设置为"移除"ICON
		mlAdapter.setActionIconResID(R.drawable.icon_remove);
		MusicContext musicContext = null;
		JSONObject jsonObject = null;
		List<Integer> uploaded = new ArrayList<Integer>();
		if (strResult.contains("uploadmusic")) {
			// The raw reply is kept for onLookDetailAblum, which forwards it to the album detail
			// screen; it stays null until a reply with the key arrives.
			strUploadMusicJson = strResult;
			try {
				JSONObject jObject = new JSONObject(strResult);
				JSONArray jsonObjs = jObject.getJSONArray("uploadmusic");
				for (int i = 0; i < jsonObjs.length(); i++) {
					jsonObject = (JSONObject) jsonObjs.opt(i);
					musicContext = new MusicContext();
					musicContext.title = jsonObject.getString("musicname");
					musicContext.author = jsonObject.getString("singername");
					musicContext.id = jsonObject.getInt("musicid");
					mlAdapter.addData(musicContext);
					uploaded.add(musicContext.id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// 设置KCITY事件
		mlAdapter.setActionType(UserMusicListAdapter.ACTION_NO);
		// 设置元素列表项点击监听器
		mlAdapter.setOnListViewClick(onMusicClick);
		mlAdapter.setOnline(1);
		// 设置ListView的元素列表项
		ListView lv = (ListView) m_listViews.get(0).findViewById(R.id.userselfmusic);
		// 将mlAdapter与ListView对应
		lv.setAdapter(mlAdapter);
		// 列表为空时显示空视图
		if (mlAdapter.getCount() == 0)
			UIUtil.setEmptyView(this, lv, R.string.empty_usermusic_notfound);
	}

	/**
	 * Only looks up views and sizes the gallery; no data is loaded here.
	 */
	private void initView() {
		m_btnBack = (ImageView) findViewById(R.id.userhome_btnback);
		m_btnMask = (Button) findViewById(R.id.userhome_btn_forbid);
		m_viewPager = (ViewPager) findViewById(R.id.vPager);
		m_viewPagerHead1 = (TextView) findViewById(R.id.text1);
		m_viewPagerHead2 = (TextView) findViewById(R.id.text2);
		m_viewPagerHead3 = (TextView) findViewById(R.id.text3);
		m_Cursor = (ImageView) findViewById(R.id.cursor);
		m_tvUserHomeTitle = (TextView) findViewById(R.id.userhome_title);
		m_btnFollow = (LinearLayout) findViewById(R.id.dialog_btn_buttons_2_follow);
		m_btnHello = (LinearLayout) findViewById(R.id.dialog_btn_buttons_2_sendhello);
		m_txtFollow = (TextView) findViewById(R.id.userother_txt_follow);
		m_ImageLoader = new ImageLoader();
		m_viewFlipper = (ViewFlipper) findViewById(R.id.user_gallery);
		// 进入时效果
		m_viewFlipper.setInAnimation(this, R.anim.push_left_in);
		m_viewFlipper.setOutAnimation(this, R.anim.push_right_out);
		m_galleryView = (RelativeLayout) findViewById(R.id.user_thumbs);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		// The photo area is 30% of the screen height, truncated, e.g. 1920 px gives 576 px; the
		// change is made on the existing LayoutParams before the first layout pass.
		m_galleryView.getLayoutParams().height = (int) (height * 0.3);
	}

	/**
	 * Sets up the tab cursor and the three pager pages. With a 1080 px screen the cursor is 1080/3
	 * = 360 px wide, and offset = (360 - 360) / 2 = 0, so the cursor starts at the left edge.
	 */
	private void setViewPagerData() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		int cursorWidth = screenW / pagerCount;
		m_Cursor.setMaxWidth(cursorWidth);
		int offset = ((screenW / pagerCount) - cursorWidth) / 2;
		m_viewPager.setOnPageChangeListener(new ViewPagerOnPageChangeListener(cursorWidth, offset, m_Cursor, this));
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		m_Cursor.setImageMatrix(matrix);

		m_listViews = new ArrayList<View>();

		LayoutInflater mInflater = this.getLayoutInflater();
		// The page order is fixed: 0 songs, 1 albums (same layout), 2 KTV entry. The result
		// handlers and the head listeners rely on these indices.
		m_listViews.add(mInflater.inflate(R.layout.usercontent_recordlist, null));
		m_listViews.add(mInflater.inflate(R.layout.usercontent_recordlist, null));
		m_listViews.add(mInflater.inflate(R.layout.usercontent_ktv, null));

		m_viewPager.setAdapter(new ViewPagerAdapter(m_listViews));
		m_viewPager.setCurrentItem(0);
		// The KTV button exists only inside the inflated page 2, so it can be looked up only after
		// inflation; setListener needs it non-null.
		m_btnGotoKTV = (Button) m_listViews.get(2).findViewById(R.id.usercontent_ktv_go);
	}

	/**
	 * The pager is built before any request starts, so the handlers can find their pages.
	 * m_usercontext is built before checkUserRelationship and startCheckMask, whose threads read
	 * its userid; the earlier song, album and gallery loads use only the viewed user.
	 */
	private void setData() {
		setViewPagerData();
		getUploadMusicData();
		setAlbumData();
		setCrbtData();
		setGallery();
		m_usercontext = UserContext.buildContextByPreferences(this);
		m_tvUserHomeTitle.setText(m_ownusercontext.nickname + "的主页");
		checkUserRelationship();
		startCheckMask();
	}

	private void setGallery() {
		getUserGalleryData();
	}

	/**
	 * Head indices 0 to 2 match the page order set in setViewPagerData.
	 */
	private void setListener() {
		m_viewPagerHead1.setOnClickListener(new ViewPagerHeadOnClickListener(0, m_viewPager));
		m_viewPagerHead2.setOnClickListener(new ViewPagerHeadOnClickListener(1, m_viewPager));
		m_viewPagerHead3.setOnClickListener(new ViewPagerHeadOnClickListener(2, m_viewPager));
		m_btnMask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMask();
			}
		});
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		m_btnFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFollow();
			}
		});
		m_btnHello.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onHello();
			}
		});
		m_btnGotoKTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGotoKTV();
			}
		});
	}

	/**
	 * The signed-in user is rebuilt from preferences on every tap, so a login finished after this
	 * page opened is picked up.
	 */
	protected void onHello() {
		m_usercontext = UserContext.buildContextByPreferences(this);
		if (checkUser()) {
			// The counter is raised before the request is sent, so a later tap never sends a
			// second hello, even if the first one failed.
			if (m_helloCount <= 0) { // 单次打招呼
				m_helloCount++;
				// 得到打招呼定义字符串
				String helloString = Preferences.Get(this, "hellostring");
				if (helloString.equals(""))
					helloString = "你好";// 如果没有定义，使用默认值
				final String hello = helloString;

				String latitudeString = Preferences.Get(this, "Latitude");
				String longitudeString = Preferences.Get(this, "Longitude");
				// Sent as "latitude,longitude" from stored preferences, e.g. "30.5,114.3".
				final String buildgeo = latitudeString + "," + longitudeString;
				// 启动线程，向KCITY服务发送查询请求
				new Thread(new Runnable() {
					@Override
					public void run() {
						// 设置请求参数
						String[] keys = new String[5];
						String[] vals = new String[5];
						keys[0] = "senderid";
						keys[1] = "receiverid";
						keys[2] = "message";
						keys[3] = "msgtype";
						keys[4] = "buildgeo";
						// 提供参数的对应值
						vals[0] = String.valueOf(m_usercontext.userid); // 发送者userid
						vals[1] = String.valueOf(m_ownusercontext.userid); // 接收者userid
						vals[2] = hello; // 消息
						vals[3] = String.valueOf(IGlobalDef.MSG_TYPE_USER_HELLO); // 消息类型
						vals[4] = buildgeo; // 地理坐标

						// 该方法返回JSON字符串
						String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/set_user_message.php", keys,
								vals);
						// 操作成功
						if (!jsonString.equals("")) {
							// 调用异步处理
							Message msg = m_Handler.obtainMessage();
							msg.what = SET_USER_HELLO_COMPLETE;
							msg.obj = jsonString;
							m_Handler.sendMessage(msg);
						}
					}
				}).start();
			}
		}
	}

	/**
	 * m_joining blocks repeated taps while the online check is pending. If checkUser fails and
	 * opens the login screen, it stays true until onResume clears it on return.
	 */
	protected void onGotoKTV() {
		if (!m_joining) {
			m_joining = true;
			if (checkUser())
				checkUserOnline();
		}
	}

	/**
	 * Toggles following. When the viewed user is already in the list, an unfollow request is sent
	 * and the list and label change only when the reply arrives. Otherwise the list and label are
	 * updated at once and then the follow request is sent.
	 */
	protected void onFollow() {
		if (checkUser()) {
			Preferences.Set(this, "firendsop", "1");
			if (m_myfriendsList.contains(m_ownusercontext.userid)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// 设置请求参数
						String[] keys = new String[2];
						String[] vals = new String[2];
						keys[0] = "userid";
						keys[1] = "followerid";
						// 提供参数的对应值
						vals[0] = String.valueOf(m_ownusercontext.userid); // 用户编号
						vals[1] = String.valueOf(m_usercontext.userid);
						// 该方法返回JSON字符串
						String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/set_user_follow_cancel.php",
								keys, vals);
						System.out.println("json=" + jsonString);
						if (!jsonString.equals("")) {
							// 调用异步处理
							Message msg = m_Handler.obtainMessage();
							msg.what = SET_USER_FOLLOW_CANCEL_COMPLETE;
							msg.obj = jsonString;
							m_Handler.sendMessage(msg);
						}
					}
				}).start();
			} else {
				// The change is applied before the request, so the label reads as followed even
				// while the request is still pending.
				m_myfriendsList.add(m_ownusercontext.userid);
				m_txtFollow.setText("取消关注");
				new Thread(new Runnable() {
					@Override
					public void run() {
						// 设置请求参数
						String[] keys = new String[2];
						String[] vals = new String[2];
						keys[0] = "userid";
						keys[1] = "followerid";
						// 提供参数的对应值
						vals[0] = String.valueOf(m_ownusercontext.userid); // 用户编号
						vals[1] = String.valueOf(m_usercontext.userid);
						// 该方法返回JSON字符串
						String jsonString = NetUtil
								.getJSONStringByParams("http://203.0.113.10/kcity/web/set_user_follow.php", keys, vals);
						if (!jsonString.equals("")) {
							// 调用异步处理
							Message msg = m_Handler.obtainMessage();
							msg.what = SET_USER_FOLLOW_COMPLETE;
							msg.obj = jsonString;
							m_Handler.sendMessage(msg);
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Handles only ACTION_PLAY on a song row, returning true when it consumed the click.
	 */
	OnListViewClick onMusicClick = new OnListViewClick() {
		@Override
		public boolean OnListViewItemClick(Object object, int type) {
			boolean result = false;
			if (type == UserMusicListAdapter.ACTION_PLAY) {
				onPlay(object);
				result = true;
			}
			return result;
		}

	};

	/**
	 * Opens the player for one song, passing the viewed user's id along with it.
	 */
	protected void onPlay(Object object) {
		MusicContext musicContext = (MusicContext) object;
		Intent intent = new Intent(getApplicationContext(), Player.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("com.dalrotro.activities.Player", musicContext);
		bundle.putInt("userid", m_ownusercontext.userid);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * Opens the player for a whole album by id and name, without a song object.
	 */
	protected void onPlayAblum(long ablumid, String ablumName) {
		Intent intent = new Intent(getApplicationContext(), Player.class);
		Bundle bundle = new Bundle();
		bundle.putLong("ablumid", ablumid);
		bundle.putString("ablumname", ablumName);
		bundle.putInt("userid", m_ownusercontext.userid);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * Sends the stored upload-music JSON, the album id and name, and the viewed user's id to the
	 * detail screen; the JSON is null if the song reply has not arrived yet.
	 */
	protected void onLookDetailAblum(Object object) {
		MusicContext mc = (MusicContext) object;
		Intent intent = new Intent("com.dalrotro.activities.AblumDetail");
		intent.putExtra("json", strUploadMusicJson);
		intent.putExtra("ablumid", mc.ablumID);
		intent.putExtra("ablumname", mc.title);
		intent.putExtra("ownuserid", m_ownusercontext.userid);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * Called from setData and again from every onResume, so the album list loads twice on first
	 * start and reloads each time the page returns.
	 */
	private void setAlbumData() {
		getAblumData();
	}

	private void setCrbtData() {
	}

	/**
	 * Requests the viewed user's photo list; a non-empty reply goes to onGetListComplete.
	 */
	private void getUserGalleryData() {
		// 启动线程，向KCITY服务发送查询请求
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 设置请求参数
				String[] keys = new String[1];
				String[] vals = new String[1];
				keys[0] = "userid";
				// 提供参数的对应值
				vals[0] = String.valueOf(m_ownusercontext.userid); // 用户编号

				// 该方法返回JSON字符串
				String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/get_upload_gallery.php", keys, vals);
				// 操作成功
				if (!jsonString.equals("")) {
					// 调用异步处理
					Message msg = m_Handler.obtainMessage();
					msg.what = GET_GALLERY_LIST_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Adds one full-size ImageView per "filename" entry and loads each image asynchronously. A
	 * reply without "galleries" adds a single default image. count holds only the images added
	 * before any parse error.
	 */
	protected void onGetListComplete(Object obj) {
		String strResult = (String) obj;
		int count = 0;
		if (strResult.contains("galleries")) {
			try {
				JSONObject jObject = new JSONObject(strResult);
				JSONArray jsonObjs = jObject.getJSONArray("galleries");
				for (int i = 0; i < jsonObjs.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);
					String filename = jsonObject.getString("filename");
					// 创建Imageview控件
					ImageView iv = new ImageView(this);
					iv.setScaleType(ScaleType.FIT_CENTER);
					m_viewFlipper.addView(iv, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.FILL_PARENT));
					String url = "http://203.0.113.10" + "/kcity/gallery/" + filename;
					System.out.println(url);
					m_ImageLoader.loadImage(url, iv, String.valueOf(2));
					count++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// 创建Imageview控件
			ImageView iv = new ImageView(this);
			iv.setScaleType(ScaleType.FIT_CENTER);
			m_viewFlipper.addView(iv, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			String url = "http://203.0.113.10" + "/kcity/gallery/default.jpg";
			System.out.println(url);
			m_ImageLoader.loadImage(url, iv, String.valueOf(2));
		}
		// Auto-flipping starts only with two or more images, e.g. 3 images change every 5000 ms; a
		// single image or the default image stays still.
		if (count > 1) {
			m_viewFlipper.setAutoStart(true);
			m_viewFlipper.setFlipInterval(5000);
		}
		// The flipper is already attached when this runs, and autoStart alone acts only on attach,
		// so flipping is started explicitly here.
		if (m_viewFlipper.isAutoStart() && !m_viewFlipper.isFlipping()) {
			m_viewFlipper.startFlipping();
		}
	}

	private void getUploadMusicData() {
		// 启动线程，向KCITY服务发送查询请求
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 设置请求参数
				String[] keys = new String[1];
				String[] vals = new String[1];
				keys[0] = "userid";
				// 提供参数的对应值
				vals[0] = String.valueOf(m_ownusercontext.userid); // 用户编号

				// 该方法返回JSON字符串
				String jsonString = NetUtil
						.getJSONStringByParams("http://203.0.113.10/kcity/web/get_upload_music.php", keys, vals);

				// 操作成功
				if (!jsonString.equals("")) {
					// 调用异步处理
					Message msg = m_Handler.obtainMessage();
					msg.what = GET_UPLOAD_MUSIC_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Reuses the page-1 adapter when one exists and clears its rows, so reloads from onResume
	 * replace the list instead of appending. For
	 * {"userablums":[{"ablumid":12,"abumname":"X","count":"5"}]} it adds a row titled X whose
	 * second line gives the count 5, with ablumID 12 and id 0.
	 */
	protected void onGetAblumComplete(Object obj) {
		String strResult = (String) obj;

		ListView lv = (ListView) m_listViews.get(1).findViewById(R.id.userselfmusic);
		UserAblumListAdapter mlAdapter;
		if (lv.getAdapter() == null)
			mlAdapter = new UserAblumListAdapter(this);
		else
			{
			mlAdapter = (UserAblumListAdapter) lv.getAdapter();
			mlAdapter.clearData();
			}
		// 设置为"移除"ICON
		mlAdapter.setActionIconResID(R.drawable.icon_remove);
		if (strResult.contains("userablums")) {
			try {
				// 获得返回的专辑数据
				JSONObject jObject = new JSONObject(strResult);
				JSONArray jsonObjs = jObject.getJSONArray("userablums");
				for (int i = 0; i < jsonObjs.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);
					long ablumid = jsonObject.getLong("ablumid");
					String abumname = jsonObject.getString("abumname");
					String count = "收录" + jsonObject.getString("count") + "首单曲";
					MusicContext mc = new MusicContext();
					mc.id = 0;
					mc.title = abumname;
					mc.author = count;
					mc.ablumID = ablumid;
					mlAdapter.addData(mc);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 设置KCITY事件
		mlAdapter.setActionType(UserAblumListAdapter.ACTION_NO);
		// 设置元素列表项点击监听器
		mlAdapter.setOnListViewClick(onAblumClick);
		// Detaching and reattaching the same adapter makes the ListView rebind its rows after
		// clearData and addData changed the contents.
		lv.setAdapter(null);
		lv.setAdapter(mlAdapter);
		if (mlAdapter.getCount() == 0)
			UIUtil.setEmptyView(this, lv, R.string.empty_userablum_notfound);
	}

	private void getAblumData() {
		// 启动线程，向KCITY服务发送查询请求
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 设置请求参数
				String[] keys = new String[1];
				String[] vals = new String[1];
				keys[0] = "userid";
				// 提供参数的对应值
				vals[0] = String.valueOf(m_ownusercontext.userid); // 用户编号

				// 该方法返回JSON字符串
				String jsonString = NetUtil
						.getJSONStringByParams("http://203.0.113.10/kcity/web/get_user_ablum.php", keys, vals);

				// 操作成功
				if (!jsonString.equals("")) {
					// 调用异步处理
					Message msg = m_Handler.obtainMessage();
					msg.what = GET_ABLUM_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * A play action on an album row opens the choice dialog instead of playing directly.
	 */
	OnListViewClick onAblumClick = new OnListViewClick() {
		@Override
		public boolean OnListViewItemClick(Object object, int type) {
			MusicContext mc = (MusicContext) object;
			boolean result = false;
			if (type == UserAblumListAdapter.ACTION_PLAY) {
				showAblumDialog("您想对" + mc.title + "进行什么操作？", mc);
				result = true;
			}
			return result;
		}
	};

	@Override
	public void onPageSelected(int pageIndex) {
		
		
	}

	String strUploadMusicJson = null;
	/**
	 * True while a KTV entry attempt is in progress. It is cleared by an offline reply, by an
	 * empty online-check reply (written from the worker thread), and by onResume.
	 */
	private boolean m_joining = false;

	/**
	 * Reloads albums and applies a follow status other screens may have stored: "1" marks the
	 * viewed user as not followed and removes the id, "0" marks the user followed and adds the id
	 * once. Any other value, such as the empty value set in onCreate, changes nothing.
	 */
	@Override
	protected void onResume() {
		m_joining = false;
		setAlbumData();
		String followStatus = Preferences.Get(this, "follow");
		if (followStatus.equals("1")) {
			m_txtFollow.setText("关注");
			int p = m_myfriendsList.indexOf(m_ownusercontext.userid);
			if (p != -1)
				m_myfriendsList.remove(p);
		} else if (followStatus.equals("0")) {
			m_txtFollow.setText("取消关注");
			if (!m_myfriendsList.contains(m_ownusercontext.userid))
				m_myfriendsList.add(m_ownusercontext.userid);
		}
		super.onResume();
	}

	@Override
	public void onPageScrollStateChanged(int pageIndex) {

	}

	/**
	 * Asks whether the viewed user is online. An empty reply resets m_joining directly on this
	 * thread, since no handler message is sent.
	 */
	private void checkUserOnline() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 设置请求参数
				String[] keys = new String[1];
				String[] vals = new String[1];
				keys[0] = "userid";
				// 提供参数的对应值
				vals[0] = String.valueOf(m_ownusercontext.userid); // 用户编号
				// 该方法返回JSON字符串
				String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/check_user_online.php", keys, vals);
				// 操作成功
				if (!jsonString.equals("")) {
					// 调用异步处理
					Message msg = m_Handler.obtainMessage();
					msg.what = CHECK_USER_ONLINE_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				} else
					m_joining = false;
			}
		}).start();
	}

	/**
	 * Fetches the signed-in user's own follow list (getmy=1), so m_usercontext must already be
	 * set; the reply goes to onGetMyFriends.
	 */
	private void checkUserRelationship() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 设置请求参数
				String[] keys = new String[2];
				String[] vals = new String[2];
				keys[0] = "userid";
				keys[1] = "getmy";
				// 提供参数的对应值
				vals[0] = String.valueOf(m_usercontext.userid); // 用户编号
				vals[1] = String.valueOf(1); // 获取我的关注

				// 该方法返回JSON字符串
				String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/get_user_follow.php", keys, vals);
				// 操作成功
				if (!jsonString.equals("")) {
					// 调用异步处理
					Message msg = m_Handler.obtainMessage();
					msg.what = GET_USER_MYFRIENDS;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Treats the user as logged in only when both stored account and password are non-empty;
	 * otherwise it opens the login screen and returns false so the caller stops.
	 */
	private boolean checkUser() {
		boolean result = true;
		String account = Preferences.Get(this, "account");
		String password = Preferences.Get(this, "password");
		if (account.equals("") || password.equals("")) {
			Intent intent = new Intent("com.dalrotro.activities.UserLogin");
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			result = false;
		}
		return result;
	}

	/**
	 * Sends the current m_mode for the viewed user. m_mode always holds the value for the next
	 * tap, as set by the mask check or the last mask reply.
	 */
	protected void onMask() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 设置请求参数
				String[] keys = new String[3];
				String[] vals = new String[3];
				keys[0] = "userid";
				keys[1] = "followerid";
				keys[2] = "mode";
				// 提供参数的对应值
				vals[0] = String.valueOf(m_usercontext.userid); // 用户编号
				vals[1] = String.valueOf(m_ownusercontext.userid);
				vals[2] = String.valueOf(m_mode);
				// 该方法返回JSON字符串
				String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/set_user_mask.php", keys, vals);
				System.out.println("oncheckmask:" + jsonString);
				if (!jsonString.equals("")) {
					// 调用异步处理
					Message msg = m_Handler.obtainMessage();
					msg.what = SET_USER_MASK_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Acts only on replies containing "success". "success:0" sets mode 1 and the cancel-mask text;
	 * any other success reply sets mode 0 and the mask text. Replies without "success" leave the
	 * state unchanged.
	 */
	protected void onSetMaskComplete(Object obj) {
		String strResult = (String) obj;
		if (strResult.contains("success")) {
			if (strResult.contains("success:0")) {
				m_mode = 1;
				m_btnMask.setText("取消屏蔽");
			} else {
				m_mode = 0;
				m_btnMask.setText("屏蔽此人");
			}
		}
	}

	private String m_myMask = null;
	private String m_ownMask = null;
	/**
	 * Starts at 0 and is replaced by the mask check reply before a user normally taps the button.
	 */
	private int m_mode = 0;

	/**
	 * Checks the mask state between the signed-in and viewed users; requires m_usercontext, so it
	 * runs last in setData.
	 */
	protected void startCheckMask() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 设置请求参数
				String[] keys = new String[2];
				String[] vals = new String[2];
				keys[0] = "userid";
				keys[1] = "checkuserid";
				// 提供参数的对应值
				vals[0] = String.valueOf(m_usercontext.userid); // 用户编号
				vals[1] = String.valueOf(m_ownusercontext.userid);
				// 该方法返回JSON字符串
				String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/check_user_mask.php", keys, vals);
				System.out.println("checkmask:" + jsonString);
				if (!jsonString.equals("")) {
					// 调用异步处理
					Message msg = m_Handler.obtainMessage();
					msg.what = CHECK_USER_MASK_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Expects "a:b", with "-1" ignored. For "0:1" the first field is "0", so mode becomes 1 and
	 * the page stays open. For "1:0" mode becomes 0, and because the second field is "0" a message
	 * is shown and the activity finishes.
	 */
	protected void onCheckUserMaskComplete(Object obj) {
		String strResult = (String) obj;
		if (!strResult.equals("-1")) {
			String[] masks = strResult.split(":");
			m_myMask = masks[0];
			m_ownMask = masks[1];
			if (masks[0].equals("0")) {
				m_mode = 1;
				m_btnMask.setText("取消屏蔽");
			} else {
				m_mode = 0;
				m_btnMask.setText("屏蔽此人");
			}
			if (m_ownMask.equals("0")) {
				UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.message_userhome_mask, 1);
				finish();
			}
		}
	}

	private FlatDialogView m_fdvAblum = null;

	/**
	 * Creates the dialog once and reuses it for later albums; the chosen album is stored so the
	 * button callbacks know which one to act on.
	 */
	private void showAblumDialog(String message, MusicContext mc) {
		if (m_fdvAblum == null)
			m_fdvAblum = new FlatDialogView(this, R.style.notitledialog, R.layout.dialog_flatview);
		m_currentMusicContext = mc;
		m_fdvAblum.setContentText(message);
		m_fdvAblum.show();
		m_fdvAblum.SetButtonsText("播放专辑", "单曲详情", null);
		m_fdvAblum.setButtonsType(FlatDialogView.BUTTON_TYPE_2);
		m_fdvAblum.setButtonsListener(m_fdblAblumDialog);
	}

	/**
	 * With the two-button layout, OK plays the stored album and CANCEL opens its detail screen;
	 * the one- and three-button callbacks do nothing.
	 */
	private FlatDialogButtonListener m_fdblAblumDialog = new FlatDialogButtonListener() {
		@Override
		public void OnButtons1_OK_Click(String message) {
		}

		@Override
		public void OnButtons2_OK_Click() {
			if (m_currentMusicContext != null)
				onPlayAblum(m_currentMusicContext.ablumID, m_currentMusicContext.title);
		}

		@Override
		public void OnButtons2_CANCEL_Click() {
			if (m_currentMusicContext != null)
				onLookDetailAblum(m_currentMusicContext);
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
	 * Album chosen in the latest dialog; stays null until showAblumDialog runs, and the button
	 * callbacks check for that.
	 */
	private MusicContext m_currentMusicContext = null;
}
