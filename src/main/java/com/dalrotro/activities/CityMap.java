/*
 * Shows a map centered on a stored or default position and lets the user jump to their fix, pick a
 * city from a fixed list, tap a point, or search by nickname. Each location choice ends in a
 * search screen for users or KTV venues at the chosen point. onCreate builds the views, wires the
 * listeners and fills the user header, then a background thread polls stored preferences until a
 * location and city name exist and turns on the location overlay. The overlay's first fix posts
 * message 1002 to the handler, which closes the wait dialog, animates to the fix and shows the
 * stored city name. The m_destoryed flag, set in onDestroy, ends the poll thread and makes the
 * handler skip view work after teardown.
 */
package com.dalrotro.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotro.adapters.CityListAdapter;
import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.CityContext;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.FlatDialogButtonListener;
import com.dalrotro.listeners.OnCityChange;
import com.dalrotro.util.IGlobalDef;
import com.dalrotro.util.Image;
import com.dalrotro.util.ImageLoader;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.UIUtil;
import com.dalrotro.views.FlatDialogView;
import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.map.MapActivity;
import com.sydedex.mapapi.map.MapController;
import com.sydedex.mapapi.map.MapView;
import com.sydedex.mapapi.map.MyLocationOverlay;
import com.sydedex.mapapi.map.Overlay;
import com.sydedex.mapapi.map.Projection;

/*
 * 查看周边界面(地图显示)
 */
public class CityMap extends MapActivity implements OnCityChange,
		FlatDialogButtonListener {
	/**
	 * Mode comes from the "mode" intent extra; in MODE_INVITE the back button is shown, the bottom
	 * menu is hidden, and the look dialog is skipped straight to the user search, with the mode
	 * passed on to the result screen.
	 */
	public static final int MODE_NORMAL = 0;
	public static final int MODE_INVITE = 1;

	private MapView m_MapView;
	private MyLocationOverlay m_LocationOverlay;
	private MapController m_MapController;
	/**
	 * Overlay that shows a tappable popup at whatever point the user taps on the map.
	 */
	private MapPointOverlay m_WalkOverylay;
	/**
	 * Measured width (x) and height (y) of the map view, captured once by the first pre-draw; the
	 * search callbacks use it to turn the pixel center into a GeoPoint.
	 */
	private Point m_mapSize = null;
	/**
	 * Current center in microdegrees (degrees times one million), set in initView and again when
	 * the handler receives a fix.
	 */
	private GeoPoint point;
	private LinearLayout m_btnTarget;

	private ImageView m_myavatar;
	private TextView m_tvUserName;
	private TextView m_tvCityName;
	private ImageView m_btnFind;
	private ImageView m_btnFindUser;
	private View m_viewSearchBox;
	private Button m_btnBack;
	private EditText m_etSearch;
	private LinearLayout m_btnLook = null;
	private LinearLayout m_btnCity = null;

	private LinearLayout m_menuVoice;
	private LinearLayout m_menuHome;
	private LinearLayout m_menuUserInfo;
	private LinearLayout m_menuCityMap;
	private LinearLayout m_menuMore;

	private Dialog m_citySelectDialog;

	private UserContext m_usercontext;
	private FlatDialogView m_fdvLook = null;
	/**
	 * Makes the pre-draw listener record the map size only on its first call.
	 */
	private boolean hasMeasured;

	private int m_mode = MODE_NORMAL;

	private ProgressDialog m_pdDialog = null;
	/**
	 * Created in a field initializer during activity construction, so it is bound to the main
	 * thread's looper and view updates posted here run on the UI thread.
	 */
	private Handler m_Handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1002:
				// After onDestroy the dialog and views are torn down, so a late first-fix message
				// is ignored.
				if (!m_destoryed) {
					closeWaitDialog();
					if ((m_LocationOverlay != null)
							&& (m_MapController != null)
							&& (m_LocationOverlay.getMyLocation() != null)) {
						m_MapController.animateTo(m_LocationOverlay
								.getMyLocation());
						m_MapController.setZoom(15);
						double latitude = m_LocationOverlay.getMyLocation()
								.getlongLatitudeE6();
						double longitude = m_LocationOverlay.getMyLocation()
								.getlongLongitudeE6();
						System.out.println(">>>>latitude=" + latitude
								+ ",>>>>longitude=" + longitude);
						point = new GeoPoint((int) (latitude * 1E6),
								(int) (longitude * 1E6));
						// replace removes every occurrence of the character, not only a trailing
						// one, before the name is shown in the city label.
						String cityname = Preferences
								.Get(CityMap.this, "cityname").replace("市", "");
						m_tvCityName.setText(cityname);
					}
					break;
				}
			}
		}
	};
	private boolean m_destoryed = false;
	/**
	 * Point of the last popup the user clicked; once set it takes priority over the map center in
	 * both search callbacks, and no shown code clears it.
	 */
	private GeoPoint m_currentWalkPoint = null;

	/**
	 * Order matters: the user context must exist before setData reads the avatar, and initView
	 * must run before setListener because the listeners attach to the views and the location
	 * overlay it creates.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Flash.openActivities.add(this);
		// Must precede setContentView, or Android throws when the feature is requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.citymapactivity);

		m_mode = this.getIntent().getIntExtra("mode", MODE_NORMAL);
		m_usercontext = UserContext.buildContextByPreferences(this);

		initView();
		setListener();
		setData();
		checkNetwork();
		getMenuStatu();

		// The usage count is logged only for normal entry, not for invite mode.
		if (m_mode == MODE_NORMAL)
			NetUtil.count_log(m_usercontext.userid, IGlobalDef.MOUDULE_ID_LBS);
	}

	/**
	 * Shows the wait dialog; it stays up until message 1002 arrives from the first fix and calls
	 * closeWaitDialog.
	 */
	private void checkNetwork() {
		showWaitDialog();
		new Thread(new Runnable() {
			public void run() {
				// poll until a location and city name are stored, or the activity is destroyed
				do {
					System.out.println("CityMap enableMyLocation wait...");
					try {
						Thread.sleep(100);
						String str_latitude = Preferences.Get(CityMap.this,
								"Latitude");
						String str_longitude = Preferences.Get(CityMap.this,
								"Longitude");
						String str_cityname = Preferences.Get(CityMap.this,
								"cityname");
						// A stored "0" for either coordinate means no location yet; with
						// coordinates but an empty city name, continue jumps to the loop
						// condition, so the thread still exits once the activity is destroyed.
						if (!str_latitude.equals("0")
								&& !str_longitude.equals("0")) {
							if (str_cityname.equals("")) {
								continue;
							}
							// Rechecked after the preference reads so a thread that wakes after
							// onDestroy returns instead of enabling location updates.
							if (m_destoryed)
								return;
							m_LocationOverlay.enableMyLocation();
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (!m_destoryed);
			}
		}).start();
	}

	private void setData() {
		setMyavatar();
	}

	/**
	 * Same 100 ms preference poll as checkNetwork, but its only exit is a stored location and city
	 * name; it then posts 1002 so the handler centers the map.
	 */
	private void startQuery() {
		showWaitDialog();
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(100);
						String str_latitude = Preferences.Get(CityMap.this,
								"Latitude");
						String str_longitude = Preferences.Get(CityMap.this,
								"Longitude");
						String str_cityname = Preferences.Get(CityMap.this,
								"cityname");
						if (!str_latitude.equals("0")
								&& !str_longitude.equals("0")) {
							if (str_cityname.equals("")) {
								continue;
							}
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				m_Handler.sendMessage(Message.obtain(m_Handler, 1002));
			}
		}).start();
	}

	/**
	 * The avatar loads with noavatar as its default image; an empty stored nickname shows a
	 * not-logged-in message in the name label instead.
	 */
	private void setMyavatar() {
		ImageLoader il = new ImageLoader();
		il.setDefaultImage(R.drawable.noavatar);
		il.loadImage(m_usercontext.GetAvatar(), m_myavatar,
				String.valueOf(1));
		String username = Preferences.Get(this, "nickname");
		if (username.equals("")) {
			m_tvUserName.setText("您还没有登录");
		} else {
			m_tvUserName.setText(username);
		}
	}

	private void setListener() {
		m_btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				finish();
			}
		});

		m_myavatar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				checkUser();
			}
		});

		m_btnTarget.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onTargetMyLocation();
			}
		});

		// 获取手机定位后将中心点显示在地图中间
		m_LocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				Log.e("CityMap", "初次定位使定位结果居中显示");
				m_Handler.sendMessage(Message.obtain(m_Handler, 1002));
			}
		});

		ViewTreeObserver vto = m_MapView.getViewTreeObserver();
		// The listener stays registered for every draw; returning true lets each draw proceed, and
		// hasMeasured limits the size capture to the first pass.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				if (!hasMeasured) {
					int height = m_MapView.getMeasuredHeight();
					int width = m_MapView.getMeasuredWidth();
					hasMeasured = true;
					onMapViewDraw(height, width);
				}
				return true;
			}
		});

		m_btnLook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CityMap.this.onLook();
			}
		});

		m_btnCity.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CityMap.this.onCitySelect();
			}
		});
		m_btnFind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CityMap.this.onFindUser();
			}
		});
		m_btnFindUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CityMap.this.onFindUserByNickName();
			}
		});

		m_menuVoice.setClickable(true);
		// finish then startActivity still opens the next screen; this screen is simply closed
		// behind it.
		m_menuVoice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				onSongNow();
			}
		});

		m_menuHome.setClickable(true);
		// Home and user info react on ACTION_DOWN rather than on a click, and return false so the
		// touch is not consumed.
		m_menuHome.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					finish();
					onHome();
				}
				return false;
			}
		});

		m_menuUserInfo.setClickable(true);
		m_menuUserInfo.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					finish();
					onUserInfo();
				}
				return false;
			}
		});
		m_menuMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onMore();
			}
		});
	}

	/**
	 * Recenters on the latest fix at zoom 15 when one exists; the city label is refreshed from
	 * preferences even when there is no fix.
	 */
	protected void onTargetMyLocation() {
		if (m_LocationOverlay == null || m_MapController == null)
			return;
		GeoPoint gPoint = m_LocationOverlay.getMyLocation();
		if (gPoint != null) {
			m_MapController.animateTo(gPoint);
			m_MapController.setZoom(15);
		}
		String cityname = Preferences.Get(CityMap.this,
				"cityname").replace("市", "");
		m_tvCityName.setText(cityname);
	}

	/**
	 * An empty "menustatus" shows the four menu items in a 40 dp container; any other value makes
	 * them INVISIBLE (still taking space) and shrinks the container to 20 dp. More stays visible
	 * in both cases.
	 */
	private void getMenuStatu() {
		String menuStatu = Preferences.Get(this, "menustatus");
		int needheight = 40;
		if (menuStatu.equals("")) {
			needheight = 40;
			m_menuHome.setVisibility(View.VISIBLE);
			m_menuUserInfo.setVisibility(View.VISIBLE);
			m_menuVoice.setVisibility(View.VISIBLE);
			m_menuCityMap.setVisibility(View.VISIBLE);
		} else {
			needheight = 20;
			m_menuHome.setVisibility(View.INVISIBLE);
			m_menuUserInfo.setVisibility(View.INVISIBLE);
			m_menuVoice.setVisibility(View.INVISIBLE);
			m_menuCityMap.setVisibility(View.INVISIBLE);
		}

		LinearLayout ll = (LinearLayout) this.findViewById(R.id.menu_container);
		ViewGroup.LayoutParams layoutParams = ll.getLayoutParams();
		layoutParams.height = Image.dip2px(this, needheight);
		ll.setLayoutParams(layoutParams);

		m_menuMore.setVisibility(View.VISIBLE);
	}

	/**
	 * Requires login; checkUser has already opened the login screen and finished this one when it
	 * returns false.
	 */
	protected void onMore() {
		if (!checkUser())
			return;
		Intent intent = new Intent(getApplicationContext(),
				UserFirends.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	private void onSongNow() {
		Intent intent = new Intent(getApplicationContext(), SelectMusic.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		
	}

	private void onHome() {
		Intent intent = new Intent("com.dalrotro.activities.Main");
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	private void onUserInfo() {
		if (!checkUser())
			return;
		Intent intent = new Intent(getApplicationContext(), SelfHome.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/**
	 * The keyword is trimmed, so input of only spaces counts as empty and brings up the request
	 * message dialog instead of starting the search.
	 */
	protected void onFindUserByNickName() {
		String keyword = m_etSearch.getText().toString().trim();
		if (keyword.equals("")) {
			UIUtil.showMessageDialog(getApplicationContext(), this
					.getLayoutInflater(), R.string.requestfindcontent, 0);
		} else if (keyword.length() < 1) {
			UIUtil.showMessageDialog(getApplicationContext(), this
					.getLayoutInflater(), R.string.requestfindcontent_to_litte,
					0);
		} else {
			Intent intent = new Intent(getApplicationContext(),
					FindUserByNameResult.class);
			intent.putExtra("where", keyword);
			intent.putExtra("type", FindUserByNameResult.FIND_USER);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
	}

	/**
	 * Toggles the search box, which initView starts as INVISIBLE, and forces the soft keyboard
	 * open or hides it to match.
	 */
	protected void onFindUser() {
		if (m_viewSearchBox.getVisibility() == View.INVISIBLE) {
			m_viewSearchBox.setVisibility(View.VISIBLE);
			m_etSearch.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(m_etSearch, InputMethodManager.SHOW_FORCED);
		} else {
			m_viewSearchBox.setVisibility(View.INVISIBLE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(m_etSearch.getWindowToken(), 0);
		}
	}

	protected void onCitySelect() {
		showCityDialog();
	}

	protected void onLook() {
		String str = "亲，您想查看周边的歌手还是KTV？";
		showLookSelectDialog(str);
	}

	/**
	 * Parameters arrive as height then width, but the Point stores width as x and height as y.
	 */
	private void onMapViewDraw(int height, int width) {
		m_mapSize = new Point(width, height);
	}

	private void initView() {
		m_btnBack = (Button) findViewById(R.id.btnBack);
		m_myavatar = (ImageView) findViewById(R.id.map_myavatar);
		m_tvUserName = (TextView) findViewById(R.id.map_username);
		m_tvCityName = (TextView) findViewById(R.id.map_tv_cityname);
		m_btnFindUser = (ImageView) findViewById(R.id.btnFindUser);

		m_menuVoice = (LinearLayout) findViewById(R.id.menu_voice);
		m_menuHome = (LinearLayout) findViewById(R.id.menu_main_home);
		m_menuUserInfo = (LinearLayout) findViewById(R.id.menu_main_userinfo);
		m_menuCityMap = (LinearLayout) findViewById(R.id.menu_citymap);

		m_menuMore = (LinearLayout) findViewById(R.id.menu_more);
		m_btnTarget = (LinearLayout) findViewById(R.id.citymap_myposition);

		m_MapView = (MapView) findViewById(R.id.mapView);
		m_MapView.setVectorMap(false);
		m_MapView.setBuiltInZoomControls(true); // 使得地图可以用缩放工具缩放
		// 给定地图的中心点的经纬度坐标
		m_MapController = m_MapView.getController();

		// Missing stored coordinates fall back to fixed degrees equal to the first entry of the
		// city list; a stored non-numeric string would make parseDouble throw.
		String str_latitude = Preferences.Get(this, "Latitude");
		String str_longitude = Preferences.Get(this, "Longitude");
		if (str_latitude.equals("")) {
			str_latitude = "31.863908";
		}
		if (str_longitude.equals("")) {
			str_longitude = "117.286636";
		}
		double latitude = Double.parseDouble(str_latitude);
		double longitude = Double.parseDouble(str_longitude);
		System.out.println("latitude=" + latitude + ",longitude=" + longitude);
		// Degrees are scaled to integer microdegrees, e.g. 31.863908 becomes 31863908.
		point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		if (m_MapController != null && point != null) {
			m_MapController.setCenter(point);
			m_MapController.setZoom(15);
		}

		// The location overlay draws and tracks the device position; it only starts updating once
		// the poll thread calls enableMyLocation.
		m_LocationOverlay = new MyLocationOverlay(this, m_MapView);
		m_MapView.getOverlays().add(m_LocationOverlay);

		m_WalkOverylay = new MapPointOverlay(this);
		m_MapView.getOverlays().add(m_WalkOverylay);

		m_btnLook = (LinearLayout) findViewById(R.id.map_btn_look);
		m_btnCity = (LinearLayout) findViewById(R.id.map_btn_city);

		m_viewSearchBox = (LinearLayout) findViewById(R.id.map_user_search);
		m_viewSearchBox.setVisibility(View.INVISIBLE);
		m_btnFind = (ImageView) findViewById(R.id.map_btn_find);
		m_etSearch = (EditText) findViewById(R.id.textSearch);
		// Invite mode exposes the back button and removes the whole menu container from layout
		// with GONE.
		if (m_mode == MODE_INVITE) {
			m_btnBack.setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.menucontainer))
					.setVisibility(View.GONE);
		}
		m_MapController.animateTo(point);
		m_MapController.setZoom(15);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		Preferences.Get(this, "last_latitude");
		Preferences.Get(this, "last_longitude");
		super.onResume();
	}

	/**
	 * The flag is set first so the poll thread and handler see teardown, then location updates
	 * stop and the wait dialog is dismissed so its window does not outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		m_destoryed = true;
		m_LocationOverlay.disableMyLocation();
		closeWaitDialog();
		super.onDestroy();
	}

	/**
	 * Holds at most one tap popup and one self pin on the map, removing the previous view before
	 * adding a new one.
	 */
	public class MapPointOverlay extends Overlay {
		private LayoutInflater inflater;
		private View popUpView;
		private Context context;
		private View selfPinView;

		public MapPointOverlay(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Pins a fixed 45 dp tall view at the given point, replacing any earlier pin.
		 */
		public void setSelfPin(final GeoPoint point) {
			if (selfPinView != null)
				CityMap.this.m_MapView.removeView(selfPinView);
			selfPinView = inflater.inflate(R.layout.city_map_selfpoint_popup,
					null);
			// 81: bottom, centered horizontally
			MapView.LayoutParams lp = new MapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, Image.dip2px(context, 45),
					point, 0, 0, 81);
			CityMap.this.m_MapView.addView(selfPinView, lp);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
		}

		/**
		 * Each tap replaces the popup at the tapped point; clicking the popup stores that point
		 * for the search and opens the look dialog. The superclass result is returned unchanged.
		 */
		@Override
		public boolean onTap(final GeoPoint point, MapView mapView) {

			if (popUpView != null) {
				mapView.removeView(popUpView);
			}

			popUpView = inflater.inflate(R.layout.city_map_overlay_popup, null);

			((TextView) popUpView.findViewById(R.id.PoiName)).setText("点击查看周边");
			// 81: bottom, centered horizontally
			MapView.LayoutParams lp = new MapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, Image.dip2px(context, 45),
					point, 0, 0, 81);
			mapView.addView(popUpView, lp);

			popUpView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					m_currentWalkPoint = point;
					CityMap.this.onLook();
				}
			});
			return super.onTap(point, mapView);
		}
	}

	/**
	 * Builds a new adapter and dialog on each call, with 16 fixed cities given in degrees; a
	 * choice comes back through CityChange because this activity is the adapter's OnCityChange
	 * listener.
	 */
	private void showCityDialog() {
		LayoutInflater inflater = (LayoutInflater) this.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(
				R.layout.city_select_view, null);
		ListView lv = (ListView) layout.findViewById(R.id.city_select_list);
		CityListAdapter cla = new CityListAdapter(this);
		cla.setOnCityChange(this);
		{
			CityContext cc = new CityContext();
			cc.name = "合肥";
			cc.Latitude = 31.863908;
			cc.Longitude = 117.286636;
			cla.addData(cc);
		}
		{
			CityContext cc = new CityContext();
			cc.name = "芜湖";// 芜湖 31.349437,118.432197
			cc.Latitude = 31.349437;
			cc.Longitude = 118.432197;
			cla.addData(cc);
		}
		{
			CityContext cc = new CityContext();
			cc.name = "马鞍山";// "马鞍山：31.668518,118.507034";
			cc.Latitude = 31.668518;
			cc.Longitude = 118.507034;
			cla.addData(cc);
		}
		{
			CityContext cc = new CityContext();
			cc.name = "蚌埠";// "蚌埠：32.914813,117.388481";
			cc.Latitude = 32.914813;
			cc.Longitude = 117.388481;
			cla.addData(cc);
		}
		{
			CityContext cc = new CityContext();
			cc.name = "淮南";// 淮南 32.623378,117.000175
			cla.addData(cc);
			cc.Latitude = 32.623378;
			cc.Longitude = 117.000175;

		}
		{
			CityContext cc = new CityContext();
			cc.name = "淮北";// 淮北 33.953231,116.797523
			cc.Latitude = 33.953231;
			cc.Longitude = 116.797523;
			cla.addData(cc);
		}
		{
			CityContext cc = new CityContext();
			cc.name = "阜阳";// "阜阳：32.887771,115.813125";
			cc.Latitude = 32.887771;
			cc.Longitude = 115.813125;
			cla.addData(cc);
		}
		{
			CityContext cc = new CityContext();
			cc.name = "宿州";// "宿州:33.645099,116.963943";
			cc.Latitude = 33.645099;
			cc.Longitude = 116.963943;
			cla.addData(cc);
		}
		{
			CityContext cc = new CityContext();
			cc.name = "滁州";// "滁州：32.29993,118.315422";
			cc.Latitude = 32.299930;
			cc.Longitude = 118.315422;

			cla.addData(cc);
		}
		{
			CityContext cc = new CityContext();
			cc.name = "黄山";// "黄山：30.290147,118.138916";
			cc.Latitude = 30.290147;
			cc.Longitude = 118.138916;

			cla.addData(cc);
		}
		{
			CityContext cc = new CityContext();
			cc.Latitude = 30.540691;
			cc.Longitude = 117.061820;
			cc.name = "安庆";// "安庆：30.540691,117.061820";
			cla.addData(cc);
		}
		{
			CityContext cc = new CityContext();
			cc.name = "宣城";// "宣城：30.938241,118.759796";

			cc.Latitude = 30.938241;
			cc.Longitude = 118.759796;
			cla.addData(cc);
		}
		{
			CityContext cc = new CityContext();
			cc.name = "池州";// "池州：30.649488,117.488159";
			cc.Latitude = 30.649488;
			cc.Longitude = 117.488159;
			cla.addData(cc);
		}
		{
			CityContext cc = new CityContext();
			cc.name = "铜陵";// "铜陵：30.944684,117.81237";
			cc.Latitude = 30.944684;
			cc.Longitude = 117.812370;
			cla.addData(cc);
		}
		{
			CityContext cc = new CityContext();
			cc.name = "六安";// "六安：31.733760,116.520431";
			cc.Latitude = 31.733760;
			cc.Longitude = 116.520431;
			cla.addData(cc);
		}
		{
			CityContext cc = new CityContext();
			cc.name = "亳州";// "亳州：33.842723,115.779022";
			cc.Latitude = 33.842723;
			cc.Longitude = 115.779022;
			cla.addData(cc);
		}
		// The content view is set on the window after show because AlertDialog installs its own
		// layout while being shown, which would replace a view set earlier.
		lv.setAdapter(cla);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(null);
		m_citySelectDialog = builder.create();
		m_citySelectDialog.show();
		Window window = m_citySelectDialog.getWindow();
		window.setContentView(layout);
	}

	/**
	 * Dismisses the city dialog and centers on the city at zoom 15, converting degrees to
	 * microdegrees; m_currentWalkPoint is left as is, so an earlier tapped point still wins in
	 * searches.
	 */
	@Override
	public void CityChange(CityContext cc) {
		m_citySelectDialog.dismiss();
		m_tvCityName.setText(cc.GetName());
		m_MapController.animateTo(new GeoPoint(
				(int) (cc.Latitude * 1e6), (int) (cc.Longitude * 1e6)));
		m_MapController.setZoom(15);
	}

	/**
	 * In normal mode the dialog is created once and reused; its two buttons route to
	 * OnButtons2_OK_Click (user search) and OnButtons2_CANCEL_Click (KTV search). In invite mode
	 * the user search starts directly.
	 */
	private void showLookSelectDialog(String message) {
		if (m_mode == MODE_NORMAL) {
			if (m_fdvLook == null)
				m_fdvLook = new FlatDialogView(this, R.style.notitledialog,
						R.layout.dialog_flatview);

			m_fdvLook.setContentText(message);
			m_fdvLook.show();
			m_fdvLook.SetButtonsText("歌手", "KTV", null);
			m_fdvLook.setButtonsType(FlatDialogView.BUTTON_TYPE_2);
			m_fdvLook.setButtonsListener(this);
		} else {
			this.OnButtons2_OK_Click();
		}
	}

	/**
	 * Empty callbacks satisfy FlatDialogButtonListener; only the two-button layout is used here.
	 */
	public void OnButtons1_OK_Click(String contact) {
	}

	/**
	 * Uses the tapped point, else projects the map's pixel center, e.g. an 480x800 map gives pixel
	 * (240, 400). Microdegrees are turned back into degrees, e.g. 31863908 / 1000000d = 31.863908.
	 */
	public void OnButtons2_OK_Click() {
		Projection projection = m_MapView.getProjection();
		GeoPoint centerPoint = m_currentWalkPoint;
		if (centerPoint == null)
			centerPoint = projection.fromPixels(m_mapSize.x / 2,
					m_mapSize.y / 2);
		Intent intent = new Intent(getApplicationContext(),
				FindUserByLocationResult.class);
		intent.putExtra("latitude", centerPoint.getLatitudeE6() / 1000000d);
		intent.putExtra("longitude", centerPoint.getLongitudeE6() / 1000000d);
		intent.putExtra("type", FindUserByLocationResult.FIND_USER);
		intent.putExtra("mode", m_mode);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/**
	 * Same point selection and extras as the user search, but with type FIND_KTV.
	 */
	public void OnButtons2_CANCEL_Click() {
		Projection projection = m_MapView.getProjection();
		GeoPoint centerPoint = m_currentWalkPoint;
		if (centerPoint == null)
			centerPoint = projection.fromPixels(m_mapSize.x / 2,
					m_mapSize.y / 2);
		Intent intent = new Intent(getApplicationContext(),
				FindUserByLocationResult.class);
		intent.putExtra("latitude", centerPoint.getLatitudeE6() / 1000000d);
		intent.putExtra("longitude", centerPoint.getLongitudeE6() / 1000000d);
		intent.putExtra("type", FindUserByLocationResult.FIND_KTV);
		intent.putExtra("mode", m_mode);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	public void OnButtons3_OK_Click() {

	}

	public void OnButtons3_NEUTRAL_Click() {

	}

	public void OnButtons3_CANCEL_Click() {

	}

	/**
	 * An empty stored account or password sends the user to the login screen, finishes this
	 * activity and returns false; otherwise it returns true with no other effect.
	 */
	private boolean checkUser() {
		final String use_account = Preferences.Get(this, "account");
		final String use_password = Preferences.Get(this, "password");

		if (use_account.equals("") || use_password.equals("")) {
			Intent intent = new Intent("com.dalrotro.activities.UserLogin");
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			finish();
			return false;
		}
		return true;
	}

	/**
	 * Each call creates a new dialog and overwrites the reference, so closeWaitDialog only reaches
	 * the most recent one; the back key can cancel it.
	 */
	protected void showWaitDialog() {
		m_pdDialog = ProgressDialog.show(this, null, "定位中,请稍后...");
		m_pdDialog.setCancelable(true);
	}

	protected void closeWaitDialog() {
		if (m_pdDialog == null)
			return;
		if (m_pdDialog.isShowing())
			m_pdDialog.dismiss();
	}

}
