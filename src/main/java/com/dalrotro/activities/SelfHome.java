/*
 * Shows the signed-in user's own space: a three-page ViewPager listing local recordings, uploaded
 * songs and albums, with a gallery slideshow above it and a bottom menu for navigation. onCreate
 * builds the views and listeners, reads the stored user id, and then setData fills each page.
 * Local files are read on the UI thread, while uploaded music, albums and gallery images are
 * fetched on worker threads that post their JSON to m_Handler, whose callbacks rebuild the list
 * adapters on the UI thread. Row actions arrive through two OnListViewClick callbacks that pick
 * upload, play, delete or edit by command code. strUploadMusicJson and m_currentMusicContext carry
 * state between these steps, and onResume reloads the albums and local records.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalrotro.adapters.MusicListAdapter;
import com.dalrotro.adapters.UserAblumListAdapter;
import com.dalrotro.adapters.UserMusicListAdapter;
import com.dalrotro.adapters.ViewPagerAdapter;
import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.ExPageChangeListener;
import com.dalrotro.listeners.IUploadFileListener;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.listeners.ViewPagerHeadOnClickListener;
import com.dalrotro.listeners.ViewPagerOnPageChangeListener;
import com.dalrotro.util.FileUploadTask;
import com.dalrotro.util.ImageLoader;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.StorageUitl;
import com.dalrotro.util.UIUtil;
import com.dalrotro.views.MessageCenterView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ExPageChangeListener because ViewPagerOnPageChangeListener is given this activity and
 * forwards page changes to onPageSelected.
 */
public class SelfHome extends Activity implements ExPageChangeListener{
	
	/**
	 * Adapter for the uploaded page (index 1), kept across refreshes and cleared rather than
	 * recreated; onGetAblumComplete declares a local variable of the same name that hides this
	 * field.
	 */
	private UserMusicListAdapter mlAdapter;
	
	TextView m_tvMessageCount = null;
	private ImageView m_btnMessageCenter;
	private Button m_btnAddAlbum = null;
	
	private LinearLayout m_menuVoice;
	private LinearLayout m_menuHome;
	
	private TextView m_viewPagerHead1, m_viewPagerHead2, m_viewPagerHead3, m_viewPagerHead4;
	private LinearLayout m_menuCityMap;
	private LinearLayout m_menuMore;
	private LinearLayout m_menuUserInfo;

	/**
	 * Extra key under which onPlay stores the Parcelable MusicContext for Player.
	 */
	public static final String PAR_KEY = "com.dalrotro.activities.Player";

	/**
	 * Message codes for m_Handler: SET_UPLOAD_MUSIC_COMPLETE carries its result in arg1 (1
	 * success, 0 error or cancel), and the other codes carry the raw JSON string in obj.
	 */
	private static final int GET_GALLERY_LIST_COMPLETE = 1;
	private static final int GET_UPLOAD_MUSIC_COMPLETE = 2;
	private static final int GET_ABLUM_COMPLETE = 3;
	private static final int SET_UPLOAD_MUSIC_CANCEL_COMPLETE = 4;
	private static final int SET_UPLOAD_MUSIC_COMPLETE = 10;
	private List<View> m_listViews = null;
	private ViewPager m_viewPager = null;
	private ViewFlipper m_viewFlipper;
	private ImageView m_Cursor = null;
	private ImageLoader m_ImageLoader;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread; worker threads post here so that adapters and views are changed only there.
	 */
	private Handler m_Handler = new Handler() {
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
			case SET_UPLOAD_MUSIC_CANCEL_COMPLETE:
				onSetUploadCancelComplete(msg.obj);
				break;
			case SET_UPLOAD_MUSIC_COMPLETE:
				onSetUploadMusicComplete(msg.arg1);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Last raw JSON of the uploaded-music list, forwarded as the "json" extra to the album add and
	 * edit screens; it stays null until the first fetch completes, and it is also written by
	 * onDelete's worker thread.
	 */
	String strUploadMusicJson = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or the window feature
		// request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userselfactivity);
		// initView must run before setListener, because the listeners are attached to the view
		// fields that initView fills.
		initView();
		setListener();
		
		// An empty stored user id means nobody is signed in: checkUser starts the login screen
		// when no credentials are stored, and this screen closes without loading any data.
		if(Preferences.Get(this, "userid").equals(""))
		{
			checkUser();
			finish();
			return;
		}
		else
			m_userid = Integer.parseInt(Preferences.Get(this, "userid"));
		
		// setData needs m_userid, because every request it starts sends that id.
		setData();
	}
	/**
	 * Set once in onCreate and read by the worker threads as a request parameter.
	 */
	private int m_userid;

	/**
	 * Runs after the server delete that follows a cancelled upload, and shows the upload button
	 * again for that song in the local list; it does nothing if no upload has been started.
	 */
	protected void onSetUploadCancelComplete(Object obj) {
		if(m_currentMusicContext != null)
		{
			umlLocaListAdapter.setShowUploadButton(m_currentMusicContext, true);
		}
	}
	/**
	 * Returns true when both account and password are stored; otherwise it opens the login screen
	 * with a slide animation and returns false, so callers such as onMore go on only on true.
	 */
	private boolean checkUser()
	{
		if (!Preferences.Get(this, "account").equals("") && !Preferences.Get(this, "password").equals(""))
			return true;
		Intent i = new Intent("com.dalrotro.activities.UserLogin");
		startActivity(i);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);	
		return false;
	}
	/**
	 * Filled with the same MusicContext objects as mlAdapter on every uploaded-list refresh.
	 */
	private MusicListAdapter m_crtUserMusicListAdapter;

	/**
	 * nSuccess comes from msg.arg1, so 1 shows the completion dialog and 0, from either an error
	 * or a cancel, shows the error dialog.
	 */
	protected void onSetUploadMusicComplete(int nSuccess) {
		if(nSuccess == 1)
		{
			UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.uploadmusic_complete, 0);
		}
		else
		{
			UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.uploadmusic_error, 0);
		}
	}

	/**
	 * Rebuilds the uploaded page from the server JSON; both adapters are cleared first, so
	 * repeated refreshes do not duplicate rows.
	 */
	protected void onGetUploadMusicComplete(Object obj) {
		String strResult = (String)obj;
		strUploadMusicJson = strResult; System.out.println(strResult);
		if(m_crtUserMusicListAdapter == null) 
		{
			m_crtUserMusicListAdapter = new MusicListAdapter(this);
		}
		else
			m_crtUserMusicListAdapter.clearData();
		if(mlAdapter == null) 
		{
			mlAdapter = new UserMusicListAdapter(this);
		}
		else
			mlAdapter.clearData();
		mlAdapter.setIconResID(R.drawable.icon_music);
		mlAdapter.setActionIconResID(R.drawable.icon_remove);
		
		// Collects the ids of the parsed songs, one per entry.
		List<Integer> uploaded = new ArrayList<Integer>();
		// If the key is missing, both lists stay empty and the empty view is shown; if parsing
		// throws partway through, the rows added before the failure remain.
		if(strResult.contains("uploadmusic"))
		{	
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(strResult);
				JSONArray jsonObjs = jsonObj.getJSONArray("uploadmusic");
				int i;
				for (i =0; i<jsonObjs.length();i++) { 
					JSONObject jsonObject = (JSONObject)jsonObjs.opt(i); 
					MusicContext musicContext = new MusicContext(); 
					musicContext.title = jsonObject.getString("musicname");
					musicContext.author = jsonObject.getString("singername");
					musicContext.id = jsonObject.getInt("musicid");
					musicContext.uploadtime = jsonObject.getLong("uploadtime");
					musicContext.canupload = true;
					mlAdapter.addData(musicContext);
					uploaded.add(musicContext.id);
					
					m_crtUserMusicListAdapter.addData(musicContext);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Rows on this page get the online-delete action, which onMusicClick sends to onDelete.
		mlAdapter.setActionType(UserMusicListAdapter.ACTION_ONLINE_DELETE);
		mlAdapter.setOnListViewClick(onMusicClick);
		mlAdapter.setOnline(1);
		// Every page is inflated from the same layout, so each list is found by the same id inside
		// its own page view.
		ListView lv = (ListView)m_listViews.get(1).findViewById(R.id.userselfmusic);
		lv.setAdapter(mlAdapter);
		mlAdapter.sortData();
		if(mlAdapter.getCount() == 0)
			UIUtil.setEmptyView(this, lv, R.string.empty_usermusic_notfound);
		
		ListView lv1 = (ListView)m_listViews.get(0).findViewById(R.id.userselfmusic);
		UserMusicListAdapter adapter = (UserMusicListAdapter)lv1.getAdapter();
	}

	/**
	 * Binds the views. The gallery is sized to 30% of the screen height with truncation, so for
	 * example 1280 px gives 384 px.
	 */
	private void initView() {
		
		m_tvMessageCount = (TextView)findViewById(R.id.messagecount);
		m_btnMessageCenter = (ImageView)findViewById(R.id.messagebg);
		m_btnAddAlbum = (Button)findViewById(R.id.userself_btn_addalbum);
		// Hidden at start because page 0 is shown first; onPageSelected shows it on the albums
		// page.
		m_btnAddAlbum.setVisibility(View.INVISIBLE);
		
		m_menuVoice = (LinearLayout)findViewById(R.id.menu_voice);
		m_menuHome = (LinearLayout)findViewById(R.id.menu_main_home);
		m_menuUserInfo = (LinearLayout)findViewById(R.id.menu_main_userinfo);
		m_menuCityMap = (LinearLayout)findViewById(R.id.menu_citymap);
		m_menuMore = (LinearLayout)findViewById(R.id.menu_more);

		m_viewPager = (ViewPager) findViewById(R.id.vPager);
		m_viewPagerHead1 = (TextView) findViewById(R.id.text1); // 本地录歌
		m_viewPagerHead2 = (TextView) findViewById(R.id.text2); // 已上传
		m_viewPagerHead3 = (TextView) findViewById(R.id.text3); // 我的专辑
		m_Cursor = (ImageView) findViewById(R.id.cursor);
		m_ImageLoader = new ImageLoader();
		
		m_viewFlipper = (ViewFlipper)findViewById(R.id.userself_gallery);
		m_viewFlipper.setInAnimation(this, R.anim.push_left_in);
		m_viewFlipper.setOutAnimation(this, R.anim.push_right_out);
		
		m_galleryView = (RelativeLayout)findViewById(R.id.userself_thumbs);
		
		DisplayMetrics dm = new DisplayMetrics();
		// 取得窗口属性
		getWindowManager().getDefaultDisplay().getMetrics(dm);		
		// 窗口高度
		int screenHeight = dm.heightPixels;		
		m_galleryView.getLayoutParams().height = (int)(screenHeight * 0.3);
	}
	RelativeLayout m_galleryView;

	/**
	 * Creates three pages from one layout; their indices (0 local, 1 uploaded, 2 albums) must
	 * match the tab listeners, onPageSelected and the handlers that look up pages by index.
	 */
	private void setViewPagerData() {
		m_listViews = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		m_listViews.add(inflater.inflate(R.layout.usercontent_recordlist, null));
		m_listViews.add(inflater.inflate(R.layout.usercontent_recordlist, null));
		m_listViews.add(inflater.inflate(R.layout.usercontent_recordlist, null));

		m_viewPager.setAdapter(new ViewPagerAdapter(m_listViews));

		m_viewPager.setCurrentItem(0);
		
		DisplayMetrics dm = new DisplayMetrics();
		// 取得窗口属性
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 窗口宽度
		int screenWidth = dm.widthPixels;
		
		// One third of the screen width per tab, for example 1080 / 3 = 360 px.
		int cursorWth = screenWidth / (m_listViews.size());
		
		m_Cursor.setMaxWidth(cursorWth);
		// With cursorWth equal to screenWidth / size, this is always 0, for example (360 - 360) /
		// 2 = 0.
		int offset = (screenWidth / (m_listViews.size()) - cursorWth)/2;// 计算偏移量
		m_viewPager
				.setOnPageChangeListener(new ViewPagerOnPageChangeListener(
						cursorWth, offset, m_Cursor,this));
		// Places the cursor image at the offset for the first page.
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		m_Cursor.setImageMatrix(matrix);// 设置动画初始位置

	}	

	/**
	 * setViewPagerData must come first, because the loaders after it look up pages in m_listViews;
	 * the three network loaders only start threads and return at once.
	 */
	private void setData() {
		setViewPagerData();
		setLocalRecordData();
		getUploadMusicData(); 
		setAlbumData();
		setGallery();
	}	

	private void setGallery() {
		getUserGalleryData();
	}

	/**
	 * Home and voice act on ACTION_DOWN, so they fire on press rather than release, and they
	 * return false so the touch is not consumed.
	 */
	private void setListener() {
		m_btnMessageCenter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				onMessageCenter();
			}
		});
		m_menuHome.setClickable(true);
		m_menuHome.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN)
					onHome();
				return false;
			}});
		
		m_menuVoice.setClickable(true);
		m_menuVoice.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onSongNow();
				}

				return false;
			}
		});		
		
		m_menuUserInfo.setClickable(true);
		m_menuUserInfo.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return false;
			}});
		m_btnAddAlbum.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				onAddAlbum();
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
		// Each tab header moves the pager to its own page index: 0, 1 and 2.
		m_viewPagerHead1.setOnClickListener(new ViewPagerHeadOnClickListener(0,
				m_viewPager));
		m_viewPagerHead2.setOnClickListener(new ViewPagerHeadOnClickListener(1,
				m_viewPager));
		m_viewPagerHead3.setOnClickListener(new ViewPagerHeadOnClickListener(2,
				m_viewPager));
	}
	
	/**
	 * Runs only when credentials are stored; otherwise checkUser has already opened the login
	 * screen.
	 */
	protected void onMore() {
		if(checkUser())
		{
			finish();
			Intent intent = new Intent(getApplicationContext(), UserFirends.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
	}

	/**
	 * When offline, it shows a dialog and stays on this screen; otherwise it closes this screen
	 * and opens the city map.
	 */
	private void onWalk() {
		if(!NetUtil.IsNetAvailabe(this))
		{
			UIUtil.showMessageDialog(this, this.getLayoutInflater(), R.string.networkinvalid, 1);
		}
		else
		{
			finish();
			Intent intent = new Intent("com.dalrotro.activities.CityMap");
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
		
	}
	/**
	 * The "json" extra may be null if the uploaded list has not loaded yet.
	 */
	protected void onAddAlbum() {
		Intent intent = new Intent("com.dalrotro.activities.AblumAdd");
		intent.putExtra("json", strUploadMusicJson);
		startActivity(intent);
	}
	/**
	 * Opens the message center view on top of this activity.
	 */
	private void onMessageCenter(){
		MessageCenterView.buildView(this, this);	
	}
	/**
	 * Calls finish before starting the next screen, so Back does not return to this instance.
	 */
	private void onSongNow()
	{
		finish();
		Intent intent = new Intent("com.dalrotro.activities.SelectMusic");
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
	private void onHome() {
		finish();
		Intent intent = new Intent("com.dalrotro.activities.Main");
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);		
	}
	
	/**
	 * Adapter for the local recordings page (index 0); onSetUploadCancelComplete also uses it to
	 * restore a song's upload button.
	 */
	private UserMusicListAdapter umlLocaListAdapter = null;
	/**
	 * Lists recordings from storage and skips zero-length files and files whose names
	 * buildMusicContext turns into null. It runs from both setData and onResume, so the adapter is
	 * cleared first to avoid duplicate rows.
	 */
	private void setLocalRecordData() {
		ListView lv = (ListView)m_listViews.get(0).findViewById(R.id.userselfmusic);
		if(umlLocaListAdapter == null) 
		{
			umlLocaListAdapter = new UserMusicListAdapter(this);
		}
		else
			umlLocaListAdapter.clearData();
		
		// Final copy so that the anonymous long-click listener can capture it.
		final UserMusicListAdapter adapter = umlLocaListAdapter;
		
		File[] files = StorageUitl.getLocalRecordListsFromStorage();
		if(files != null)
		{
			for(int i=0; i < files.length; i++)
			{
				if(files[i].length() == 0)continue;
				MusicContext mc = MusicContext.buildMusicContext(files[i].getName());
				if( mc != null)
				{
					mc.canupload = true;
					umlLocaListAdapter.addData(mc);
				}
			}
		}
		
		// A long press turns on the remove buttons and returns false, so the long click is not
		// consumed.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				adapter.setShowRemoveButton(true);
				return false;
			}		
        }); 
		umlLocaListAdapter.setOnListViewClick(onMusicClick);
		umlLocaListAdapter.setActionType(UserMusicListAdapter.ACTION_UPLOAD);
		umlLocaListAdapter.setOnline(0);
		
		// Setting null before the adapter makes the ListView drop its current rows and bind again
		// to the refreshed data.
		lv.setAdapter(null);
		lv.setAdapter(umlLocaListAdapter);
		umlLocaListAdapter.notifyDataSetChanged();
		
		if(umlLocaListAdapter.getCount() == 0)
			UIUtil.setEmptyView(this, lv, R.string.empty_localrecord);
	}
	/**
	 * Shared by the local and uploaded adapters; it maps each command code to a handler and
	 * returns false for any code it does not know.
	 */
	OnListViewClick onMusicClick = new OnListViewClick(){
		@Override
		public boolean OnListViewItemClick(Object object,int iCmd) {
			boolean bRet = true;
			if(iCmd == UserMusicListAdapter.ACTION_UPLOAD)
			{
				onUpload(object);
			}
			else if(iCmd == UserMusicListAdapter.ACTION_PLAY)
			{
				onPlay(object);
			}
			else if(iCmd == UserMusicListAdapter.ACTION_ONLINE_DELETE)
			{
				onDelete(object);
			}
			else if(iCmd == UserMusicListAdapter.ACTION_LOCAL_DELETE)
			{
				onDeleteLocalMusic(object);
			}
			else{
				bRet = false;
			}
			return bRet;
		}	
	};
	/**
	 * The song of the most recent upload, read later by deleteUploadMusicData on a worker thread
	 * and by onSetUploadCancelComplete; a new upload overwrites it.
	 */
	private MusicContext m_currentMusicContext = null;
	/**
	 * Uploads the recording's mp3 with its music id and the user id. Every listener outcome posts
	 * SET_UPLOAD_MUSIC_COMPLETE, success also refetches the uploaded list, and cancel also asks
	 * the server to remove the song's entry.
	 */
	protected void onUpload(Object object) {
		final MusicContext musicContext = (MusicContext)object;
		m_currentMusicContext = (MusicContext)object;
		FileUploadTask fileuploadtask = new FileUploadTask(musicContext.getRecordMp3Path(), "http://203.0.113.10/kcity/web/set_upload_music_add.php", this);
		fileuploadtask.setMusicID(String.valueOf(musicContext.id));
		fileuploadtask.setUserID(Preferences.Get(this, "userid"));
		fileuploadtask.execute();
		fileuploadtask.setUploadListener(new IUploadFileListener(){

			@Override
			public void onUploadSuccess() {
				System.out.println("upload complete....");
				// The result dialog is shown through the handler, so it appears on the UI thread.
				Message msg = m_Handler.obtainMessage();
				msg.what = SET_UPLOAD_MUSIC_COMPLETE;
				msg.arg1 = 1;
				m_Handler.sendMessage(msg);
				getUploadMusicData();
			}

			@Override
			public void onUploadError() {
				System.out.println("upload cancel....");
				Message msg = m_Handler.obtainMessage();
				msg.what = SET_UPLOAD_MUSIC_COMPLETE;
				msg.arg1 = 0;
				m_Handler.sendMessage(msg);
			}

			@Override
			public void onUploadCancel() {
				Message msg = m_Handler.obtainMessage();
				msg.what = SET_UPLOAD_MUSIC_COMPLETE;
				msg.arg1 = 0;
				m_Handler.sendMessage(msg);
				
				deleteUploadMusicData();
			}
		});

	}

	/**
	 * Sends the song to Player as a Parcelable under PAR_KEY.
	 */
	protected void onPlay(Object object) {
		MusicContext musicContext = (MusicContext)object;
		Intent intent = new Intent(getApplicationContext(), Player.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable(PAR_KEY, musicContext);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
	
	/**
	 * Albums go to Player as an id and a name under "ablumid" and "ablumname" instead of a
	 * MusicContext.
	 */
	protected void onPlayAblum(long ablumid, String ablumName) {
		Intent intent = new Intent(getApplicationContext(), Player.class);
		Bundle bundle = new Bundle();
		bundle.putLong("ablumid", ablumid);
		bundle.putString("ablumname", ablumName);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
	/**
	 * Deletes an uploaded song on the server from a worker thread. On a non-empty reply, the reply
	 * replaces strUploadMusicJson when it holds an uploadmusic list, and then albums and uploads
	 * are both fetched again; an empty reply refreshes nothing.
	 */
	protected void onDelete(Object object) {
		final MusicContext musicContext = (MusicContext)object;
		final String userid = Preferences.Get(this, "userid");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String[] keys = new String[2];
				String[] vals = new String[2];
				keys[0] = "userid";
				keys[1] = "musicid";
				vals[0] = userid;
				vals[1] = String.valueOf(musicContext.id);
				String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/set_upload_music_del.php", keys, vals);				
				if (!jsonString.equals("")) {
					if(jsonString.contains("uploadmusic"))
						strUploadMusicJson = jsonString;
					getAblumData();
					getUploadMusicData();
				}
			}
		}).start();
	}
	
	/**
	 * Removes the recording's mp3 from storage; the local list is rebuilt the next time
	 * setLocalRecordData runs, for example in onResume.
	 */
	private void onDeleteLocalMusic(Object object){
		MusicContext mc = (MusicContext)object;
		StorageUitl.removeFile(mc.getRecordMp3Path());
	}
	
	/**
	 * Only starts the asynchronous album fetch; the page fills later in onGetAblumComplete.
	 */
	private void setAlbumData() {
		getAblumData();
	}
	private void setCrbtData() {
		
	}

	/**
	 * Fetches the user's gallery on a worker thread; an empty reply posts nothing, so the flipper
	 * stays empty.
	 */
	private void getUserGalleryData(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String[] keys = new String[1];
				String[] vals = new String[1];
				keys[0] = "userid";
				vals[0] = String.valueOf(m_userid);
				String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/get_upload_gallery.php", keys, vals);

				if (!jsonString.equals("")) {
					Message msg = m_Handler.obtainMessage();
					msg.what = GET_GALLERY_LIST_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * Adds one full-size ImageView per gallery entry and loads each image asynchronously; without
	 * a galleries key, it adds a single default image and icount stays 0.
	 */
	protected void onGetListComplete(Object obj) {
		int icount = 0;
		String strResult = (String)obj;
		if(strResult.contains("galleries"))
		{
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(strResult);
				JSONArray jsonObjs = jsonObj.getJSONArray("galleries");
				int i;
				for (i =0; i<jsonObjs.length();i++) { 
					JSONObject jsonObject = (JSONObject)jsonObjs.opt(i); 
							String filename = jsonObject.getString("filename");
							ImageView iv = new ImageView(this);
							iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
							m_viewFlipper.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
							String url = "http://203.0.113.10/kcity/gallery/" + filename;
							System.out.println(url);
							// The placeholder drawable is set again before each load.
							m_ImageLoader.setDefaultImage(R.drawable.noavatar);
							m_ImageLoader.loadImage(url,	iv, String.valueOf(2));
							icount++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			m_viewFlipper.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			String url = "http://203.0.113.10/kcity/gallery/default.jpg";
			System.out.println(url);
			m_ImageLoader.loadImage(url,iv, String.valueOf(2));
		}
		
		// Auto-flip every 5000 ms only when more than one image was added: two entries flip, while
		// one entry or the default image stays still.
		if(icount > 1)
		{
			m_viewFlipper.setAutoStart(true);
			m_viewFlipper.setFlipInterval(5000);
		}
		// Starts only if auto-start is set and it is not already flipping, so a repeat call does
		// not restart the cycle.
		if (m_viewFlipper.isAutoStart() && !m_viewFlipper.isFlipping()) {
			m_viewFlipper.startFlipping();
		}
	}	

	/**
	 * Runs from setData, after a successful upload and after an online delete; each run posts
	 * GET_UPLOAD_MUSIC_COMPLETE only for a non-empty reply.
	 */
	private void getUploadMusicData(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String[] keys = new String[1];
				String[] vals = new String[1];
				keys[0] = "userid";
				vals[0] = String.valueOf(m_userid);
				String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/get_upload_music.php", keys, vals);

				if (!jsonString.equals("")) {
					Message msg = m_Handler.obtainMessage();
					msg.what = GET_UPLOAD_MUSIC_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * After a cancelled upload, asks the server to remove the entry for m_currentMusicContext,
	 * which is read when the thread runs rather than when it is started.
	 */
	private void deleteUploadMusicData(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String[] keys = new String[2];
				String[] vals = new String[2];
				keys[0] = "userid";
				keys[1] = "musicid";
				vals[0] = String.valueOf(m_userid);
				vals[1] = String.valueOf(m_currentMusicContext.id);
				String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/set_upload_music_del.php", keys, vals);
				System.out.println("~~~~~~~~~~~json="+jsonString);
				if (!jsonString.equals("")) {
					Message msg = m_Handler.obtainMessage();
					msg.what = SET_UPLOAD_MUSIC_CANCEL_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * Reuses the adapter already on page 2 and clears it, or creates one on the first call. Each
	 * album becomes a MusicContext whose title is the name and whose author is the count string
	 * followed by a fixed suffix.
	 */
	protected void onGetAblumComplete(Object obj) {
		String strResult = (String)obj;
		
		UserAblumListAdapter mlAdapter;
		ListView lv = (ListView)m_listViews.get(2).findViewById(R.id.userselfmusic);
		if(lv.getAdapter() == null) 
		{
			mlAdapter = new UserAblumListAdapter(this);
		}
		else
		{
			mlAdapter = (UserAblumListAdapter)lv.getAdapter();
			mlAdapter.clearData();
		}
		
		mlAdapter.setActionIconResID(R.drawable.icon_remove);
		if(strResult.contains("userablums"))
		{			
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(strResult);
				JSONArray jsonObjs = jsonObj.getJSONArray("userablums");
				int i;
				for (i =0; i<jsonObjs.length();i++) { 
					JSONObject jsonObject = (JSONObject)jsonObjs.opt(i); 
					int ablumid = jsonObject.getInt("ablumid"); 
					String abumname = jsonObject.getString("abumname");
					String count = jsonObject.getString("count");
					count += "首";
					
					MusicContext mc = new MusicContext();
					mc.ablumID = ablumid;
					mc.title = abumname;
					mc.author = count;
					
					mlAdapter.addData(mc);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Album rows get the delete action, which onAblumClick sends to onDeleteAblum.
		mlAdapter.setActionType(UserAblumListAdapter.ACTION_DELETE);
		mlAdapter.setOnListViewClick(onAblumClick);
		
		lv.setAdapter(null);
		lv.setAdapter(mlAdapter);
		if(mlAdapter.getCount() == 0)
			UIUtil.setEmptyView(this, lv, R.string.empty_userablum_notfound);
	}
	/**
	 * Maps album commands: play opens Player with the album id and title, delete and edit go to
	 * their handlers, and any other code returns false.
	 */
	OnListViewClick onAblumClick = new OnListViewClick(){
		@Override
		public boolean OnListViewItemClick(Object object,int iCmd) {
			boolean bRet = true;
			if(iCmd == UserAblumListAdapter.ACTION_PLAY)
			{
				MusicContext mc = (MusicContext)object;
				onPlayAblum(mc.ablumID, mc.title);
			}
			else if(iCmd == UserAblumListAdapter.ACTION_DELETE)
			{
				onDeleteAblum(object);
			}
			else if(iCmd == UserAblumListAdapter.ACTION_EDIT)
			{				
				onEditAblum(object);
			}
			else{
				bRet = false;
			}
			return bRet;
		}
		
	};
	/**
	 * Also called from onDelete's worker thread, which then starts a further thread for this
	 * request.
	 */
	private void getAblumData()
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String[] keys = new String[1];
				String[] vals = new String[1];
				keys[0] = "userid";
				vals[0] = String.valueOf(m_userid);
				String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/get_user_ablum.php", keys, vals);

				if (!jsonString.equals("")) {
					Message msg = m_Handler.obtainMessage();
					msg.what = GET_ABLUM_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	public void onPageScrollStateChanged(int position) {
	
		
	}

	/**
	 * The add-album button is visible only on the albums page, index 2.
	 */
	@Override
	public void onPageSelected(int position) {
		if(position == 2)
			m_btnAddAlbum.setVisibility(View.VISIBLE);
		else
			m_btnAddAlbum.setVisibility(View.INVISIBLE);	
	}
	
	protected void onDeleteAblum(Object object) {
		final MusicContext mc = (MusicContext)object;
		delAblum(mc);
	}
	/**
	 * Sends the album delete request and ignores the reply; the list changes only when albums are
	 * fetched again, for example in onResume.
	 */
	private void delAblum(final MusicContext mc)
	{
		final String ablumid = String.valueOf(mc.ablumID); 
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] keys = new String[2];
				String[] vals = new String[2];
				keys[0] = "userid";
				keys[1] = "ablumid";
				vals[0] = String.valueOf(m_userid);
				vals[1] = ablumid;
				String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/set_user_ablum_del.php", keys, vals);
				if (!jsonString.equals("")) {						
				}
			}
		}).start();
	}
	/**
	 * Reloads albums and local recordings each time the screen returns to the foreground, for
	 * example after the album add or edit screens; on first start these loads also run in setData.
	 */
	@Override
	protected void onResume() {
		setAlbumData();
		setLocalRecordData();
		super.onResume();
	}
	
	/**
	 * Passes the uploaded-music JSON together with the album's id and name, so the edit screen can
	 * show both.
	 */
	protected void onEditAblum(Object object) {
		MusicContext mc = (MusicContext)object;
		Intent intent = new Intent("com.dalrotro.activities.AblumEdit");
		intent.putExtra("json", strUploadMusicJson);
		intent.putExtra("ablumid", mc.ablumID);
		intent.putExtra("ablumname", mc.title);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);	
	}
}
