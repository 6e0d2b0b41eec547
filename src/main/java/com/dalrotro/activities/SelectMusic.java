/*
 * Shows a three-page song picker: page 0 lists recommended songs fetched as JSON, page 1 lists
 * singers read from a bundled SQLite database with an A–Z touch index, and page 2 lists songs
 * already stored on the device. Background threads never touch views; they post results to
 * m_Handler, which runs on the main thread and dispatches on msg.what. Tapping a recommended song
 * that is not stored starts two parallel downloads, music and lyric, whose outcomes are written
 * into m_downloadMusicStatu and m_downloadLyricStatu by handler cases. checkDownloadFile acts only
 * once both have left the in-progress value. Search text and singer taps open FindMusicResult, and
 * the bottom menu finishes this screen before starting another.
 */
package com.dalrotro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotro.adapters.MusicListAdapter;
import com.dalrotro.adapters.SingerListAdapter;
import com.dalrotro.adapters.ViewPagerAdapter;
import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.contexts.SingerContext;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.ExPageChangeListener;
import com.dalrotro.listeners.FlatDialogButtonListener;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.listeners.ViewPagerHeadOnClickListener;
import com.dalrotro.listeners.ViewPagerOnPageChangeListener;
import com.dalrotro.util.DBUtil;
import com.dalrotro.util.IGlobalDef;
import com.dalrotro.util.Image;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.StorageUitl;
import com.dalrotro.util.UIUtil;
import com.dalrotro.views.FlatDialogView;
import com.dalrotro.views.MessageCenterView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler below is an anonymous inner class that holds a reference to this activity; the
 * annotation silences the lint check for that pattern.
 */
@SuppressLint("HandlerLeak")
public class SelectMusic extends Activity implements ExPageChangeListener
{
	/**
	 * These what-codes are handed to NetUtil.DownloadFile so the downloader reports back on
	 * m_Handler. The switch has no case for DOWNLOAD_LYRIC_READ, so the progress bar follows only
	 * the music file.
	 */
	private static final int GET_MUSIC_HOT_COMPLETE = 1;
	private static final int GET_SINGER_COMPLETE = 5;	
	
	private static final int DOWNLOAD_MUSIC_READ = 10;
	private static final int DOWNLOAD_MUSIC_COMPLETE = 11;
	private static final int DOWNLOAD_LYRIC_READ = 20;
	private static final int DOWNLOAD_LYRIC_COMPLETE = 21;
	
	private ImageView m_btnMessageCenter;
	TextView m_tvMessageCount=null;
	private LinearLayout m_menuVoice;
	private LinearLayout m_menuCityMap;
	private LinearLayout m_menuHome;
	private LinearLayout m_menuUserInfo;
	private LinearLayout m_menuMore;
	
	/**
	 * m_textIndexHeight is the height of one letter row in the singer index, and
	 * m_layoutTotalHeight is the measured height of the whole index column. hasMeasured makes the
	 * pre-draw listener build the index only once.
	 */
	private int m_textIndexHeight;
	private int m_layoutTotalHeight;
	private boolean hasMeasured;
	
	/**
	 * Both are recreated by each showDownloadDialog call. showDownloadDialog must run before a
	 * download starts, because DOWNLOAD_MUSIC_READ messages write straight into m_ProgressBar.
	 */
	private Dialog m_Dialog;
	private ProgressBar m_ProgressBar;
	
	UserContext m_usercontext;
	private SQLiteDatabase m_db;
	
	private TextView m_viewPagerHead1;
	private TextView m_viewPagerHead2;
	private TextView m_viewPagerHead3;
	private List<View> m_listViews = null;
	private ViewPager m_viewPager = null;
	private ImageView m_Cursor = null;
	
	private ArrayList<SingerContext> m_singerList = null;
	private LinearLayout m_llIndex;
	/**
	 * There are 27 entries, "#" followed by A–Z. The order matters because the touch index turns a
	 * y offset into a position in this array.
	 */
	private String[] m_strIndex = new String[] { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	
	private ImageView m_btnFindMusic = null;
	private EditText m_etSearch = null;
	
	/**
	 * The handler is created while the activity is being constructed, so it is bound to the main
	 * looper and handleMessage may update views. Error messages carry the failing file path in
	 * msg.obj.
	 */
	private Handler m_Handler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{				
			switch(msg.what)
			{
				case GET_MUSIC_HOT_COMPLETE:
					setHotMusicData((String) msg.obj);
					break;
					
				case GET_SINGER_COMPLETE:
					onGetSingerComplete();
					break;
					
				case DOWNLOAD_MUSIC_READ:
					m_ProgressBar.setProgress(msg.arg1);
					break;
					
				case DOWNLOAD_MUSIC_COMPLETE:
					// 0 marks the music file as finished; checkDownloadFile then checks whether
					// the lyric is also settled.
					m_downloadMusicStatu = 0;
					checkDownloadFile();
					break;
					
				case DOWNLOAD_LYRIC_COMPLETE:
					m_downloadLyricStatu = 0;
					checkDownloadFile();
					break;
					
				// For the three error cases, the handler method decides whether the music or the
				// lyric file failed from the "krc" suffix of the path.
				case IGlobalDef.ERROR_DONWLOAD_NET_INVALID:
					onErrorNetInvalid((String) msg.obj);
					break;
					
				case IGlobalDef.ERROR_DONWLOAD_CANCEL:
					onErrorCancelDownload((String) msg.obj);
					break;
					
				case IGlobalDef.ERROR_DONWLOAD_WRITEERROR:
					onErrorWirte((String) msg.obj);
					break;
			}
		}

	};	
	
	private MusicListAdapter m_mlAdapter = null;
	public static final String PAR_KEY = "com.dalrotro.activities.KMusic";
	
	/**
	 * Status values are 1 for in progress, 0 for finished and -1 for failed. downloadMusicAndLyric
	 * resets both to 1 before each download pair.
	 */
	private int m_downloadMusicStatu = 1;
	private int m_downloadLyricStatu = 1;
	
	/**
	 * Type 0 opens the karaoke screen with the song as a parcelable extra. Any other type deletes
	 * both the music and lyric files and removes the entry from the stored-songs list by id.
	 */
	OnListViewClick onKMusicClick = new OnListViewClick()
	{
		@Override
		public boolean OnListViewItemClick(Object object, int type)
		{
			MusicContext musicContext = (MusicContext)object;
			if ( type == 0 )
			{
				Intent intent = new Intent(getApplicationContext(), KMusic.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable(PAR_KEY, musicContext);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
			else
			{
				StorageUitl.removeFile(musicContext.getMusicPath());
				StorageUitl.removeFile(musicContext.getLyricPath());
				
				m_mlAdapter.removeData(musicContext.id);
			}
			
			return true;
		}
	};
	
	/**
	 * Holds the last recommended song that was tapped; the "sing" button of the operation dialog
	 * opens this song.
	 */
	private MusicContext m_currentMusicContext = null;
	public static final int FIND_BY_TITLE = 10;
	public static final int FIND_BY_SINGER = 11;
	
	/**
	 * Tapping a recommended song either downloads it or, if it is already stored, goes straight to
	 * the operation dialog.
	 */
	OnListViewClick onDownloadMusicClick = new OnListViewClick()
	{
		@Override
		public boolean OnListViewItemClick(Object object, int type)
		{
			MusicContext musicContext = (MusicContext)object;
			
			m_currentMusicContext = musicContext;
			if ( !checkMusicExist(musicContext) )
			{
				// The dialog is shown before the threads start so that m_ProgressBar exists when
				// the first progress message arrives.
				showDownloadDialog();
				downloadMusicAndLyric(musicContext);
			}
			else
			{
				showMusicOpDialog("您已经下载过这首歌了，您要进行什么操作？");
			}
			
			return true;
		}
	};
	
	/**
	 * A singer tap searches by that singer's name in the same way that onFindMusic does on page 1.
	 */
	OnListViewClick onSingerListClick = new OnListViewClick()
	{
		@Override
		public boolean OnListViewItemClick(Object object, int type)
		{
			// 根据歌手名字检索		
			SingerContext sc = (SingerContext)object;
			
			Intent intent = new Intent(getApplicationContext(), FindMusicResult.class);
			intent.putExtra("type", FIND_BY_SINGER);
			intent.putExtra("where", sc.getSingerName());
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			
			return true;
		}
	};
	
	/**
	 * Set by onPageSelected and read by onFindMusic to choose between a singer search and a title
	 * search.
	 */
	private int m_currentPageIndex = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);        
		// Registers this activity in the shared Flash.openActivities list.
		Flash.openActivities.add(this);
        // requestWindowFeature must come before setContentView, because Android rejects feature
        // requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.musicactivity);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
		// The user context is built before onInit, because the download thread later reads
		// m_usercontext.userid.
		m_usercontext = UserContext.buildContextByPreferences(this);
        onInit();
    };
	
	/**
	 * Holds the path of the music file whose download failed; checkDownloadFile deletes it and its
	 * lyric partner. It is reset to "" at the start of each download.
	 */
	private String m_errorFilePath = "";
	/**
	 * A lyric failure only marks the lyric as failed. A music failure also records the path, so
	 * checkDownloadFile can clean up both files once the lyric thread has settled.
	 */
	protected void onErrorNetInvalid(String filePath)
	{
		System.out.println("onErrorNetInvalid = " + filePath);
		if ( filePath.endsWith("krc") )
		{
			m_downloadLyricStatu = -1;
			UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.error_download_net_lyric_error, Toast.LENGTH_SHORT);
		}
		else
		{
			UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.error_download_net_music_error, Toast.LENGTH_SHORT);
			m_downloadMusicStatu = -1;
			m_errorFilePath = filePath;
		}
		
		checkDownloadFile();
	}
	
	/**
	 * A cancel dismisses the dialog and deletes both files at once, without touching either status
	 * field. The partner path swaps the extension and folder name; if the path has neither suffix,
	 * the partner path stays empty.
	 */
	protected void onErrorCancelDownload(String filePath)
	{		
		m_Dialog.dismiss();
		String pairedFilePath = "";
		if ( filePath.endsWith("krc") )
		{
			pairedFilePath = filePath.replace("krc", "mp3").replace("Lyric", "Kmusic");
		}
		else if ( filePath.endsWith("mp3") )
		{
			pairedFilePath = filePath.replace("mp3", "krc").replace("Kmusic", "Lyric");
		}
		
		StorageUitl.removeFile(filePath);
		StorageUitl.removeFile(pairedFilePath);
		
		UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.error_download_cancel, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Follows the same split as onErrorNetInvalid: only a music write failure records
	 * m_errorFilePath for cleanup.
	 */
	protected void onErrorWirte(String filePath)
	{
		if ( filePath.endsWith("krc") )
		{
			m_downloadLyricStatu = -1;
			UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.error_download_write_lryic_error, Toast.LENGTH_SHORT);
		}
		else
		{
			m_downloadMusicStatu = -1;
			m_errorFilePath = filePath;
			UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.error_download_write_music_error, Toast.LENGTH_SHORT);
		}
		
		checkDownloadFile();
	}

	/**
	 * The order matters. The database must be open before getData starts the singer thread, and
	 * initView creates m_listViews and m_llIndex, which setListener and getData use.
	 */
	private void onInit()
	{
		StorageUitl.createMusicStorageDirectory();
		
		m_db = DBUtil.openDatabase(this, R.raw.dbsinger, StorageUitl.getDatabaseFullPath());
		
		initView();
		setListener();
		getData();
		getMenuStatu();
	}
	
	/**
	 * Runs on the main thread after the singer thread has filled and sorted m_singerList. The
	 * adapter receives the letter array so it can map letters to list positions.
	 */
	protected void onGetSingerComplete()
	{		
		ListView lv = (ListView) m_listViews.get(1).findViewById(R.id.singer_list);
		SingerListAdapter sla = new SingerListAdapter(SelectMusic.this, m_singerList, m_strIndex);
		sla.setOnListViewClick(onSingerListClick);
		lv.setAdapter(sla);
	}

	private void initView()
	{
		m_btnFindMusic = (ImageView) findViewById(R.id.btnFindMusic);
		m_etSearch = (EditText) findViewById(R.id.textSearch);
		
		m_menuVoice = (LinearLayout) findViewById(R.id.menu_voice);
		m_menuCityMap = (LinearLayout) findViewById(R.id.menu_citymap);
		m_menuHome = (LinearLayout) findViewById(R.id.menu_main_home);
		m_menuUserInfo = (LinearLayout) findViewById(R.id.menu_main_userinfo);
		m_menuMore = (LinearLayout) findViewById(R.id.menu_more);
		
		m_viewPager = (ViewPager) findViewById(R.id.vPager);
		m_viewPagerHead1 = (TextView) findViewById(R.id.text1);
		m_viewPagerHead2 = (TextView) findViewById(R.id.text2);
		m_viewPagerHead3 = (TextView) findViewById(R.id.text3);
		
		m_Cursor = (ImageView) findViewById(R.id.cursor);
		// setViewPagerData also assigns m_llIndex, which setListener needs right after this.
		setViewPagerData();
	}

	private void setListener()
	{
		m_btnFindMusic.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				onFindMusic();
			}
			
		});
		
		// The index column has no height until layout has run, so the letter rows are built in the
		// first pre-draw pass. For example, a height of 540 px gives 540 / 27 = 20 px per letter.
		// Returning true lets the draw go ahead.
		ViewTreeObserver vto = m_llIndex.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (!hasMeasured) {
					int height = m_llIndex.getMeasuredHeight();
					m_layoutTotalHeight = height;
					hasMeasured = true;
					m_textIndexHeight = height / m_strIndex.length;
					getIndexView();
				}
				return true;
			}
		});
		
		m_menuCityMap.setClickable(true);
		m_menuCityMap.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This activity is finished before the next screen is started, so it is not left
				// on the back stack.
				finish();
				onWalk();
			}
		});
		
		m_menuHome.setClickable(true);
		m_menuHome.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Home and user info react on ACTION_DOWN rather than on a click. Returning false
				// leaves the event unconsumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					finish();
					onHome();
				}
				return false;
			}
		});

		m_menuUserInfo.setClickable(true);
		m_menuUserInfo.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					finish();
					onUserInfo();
				}
				return false;
			}
		});
		
		m_menuMore.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onMore();
			}
		});
		
		m_viewPagerHead1.setOnClickListener(new ViewPagerHeadOnClickListener(0, m_viewPager));
		m_viewPagerHead2.setOnClickListener(new ViewPagerHeadOnClickListener(1, m_viewPager));
		m_viewPagerHead3.setOnClickListener(new ViewPagerHeadOnClickListener(2, m_viewPager));
	}
	
	private void getMenuStatu()
	{
		// An empty "menustatus" preference shows the full 40 dp menu. Any other value hides four
		// buttons and shrinks the bar to 20 dp. INVISIBLE keeps their space, and "more" is always
		// shown.
		int height = 40;
		if (Preferences.Get(this, "menustatus").equals(""))
		{
			m_menuHome.setVisibility(View.VISIBLE);
			m_menuUserInfo.setVisibility(View.VISIBLE);
			m_menuVoice.setVisibility(View.VISIBLE);
			m_menuCityMap.setVisibility(View.VISIBLE);
		}
		else
		{
			height = 20;
			m_menuHome.setVisibility(View.INVISIBLE);
			m_menuUserInfo.setVisibility(View.INVISIBLE);
			m_menuVoice.setVisibility(View.INVISIBLE);
			m_menuCityMap.setVisibility(View.INVISIBLE);
		}

		LinearLayout ll = (LinearLayout) findViewById(R.id.menu_container);
		ViewGroup.LayoutParams layoutParams = ll.getLayoutParams();
		layoutParams.height = Image.dip2px(this, height);
		ll.setLayoutParams(layoutParams);

		m_menuMore.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Navigation happens only when checkUser finds a stored account and password; otherwise
	 * checkUser has already opened the login screen.
	 */
	protected void onMore()
	{
		if ( checkUser() )
		{
			Intent intent = new Intent(getApplicationContext(), UserFirends.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}

	private void onUserInfo()
	{
		if ( checkUser() )
		{
			Intent intent = new Intent(getApplicationContext(), SelfHome.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}

	private void onHome()
	{
		Intent intent = new Intent("com.dalrotro.activities.Main");
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	private void onWalk()
	{
		if (!NetUtil.IsNetAvailabe(this))
		{
			UIUtil.showMessageDialog(this, getLayoutInflater(), R.string.networkinvalid, Toast.LENGTH_LONG);
		}
		else
		{
			Intent intent = new Intent("com.dalrotro.activities.CityMap");
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}
	
	protected void onFindMusic()
	{
		// Trimming means input made only of spaces counts as empty and shows the request-content
		// message.
		String searchText = m_etSearch.getText().toString().trim();
		if ( searchText.equals("") )
		{
			UIUtil.showMessageDialog(getApplicationContext(), 
					getLayoutInflater(), 
					R.string.requestfindcontent, Toast.LENGTH_SHORT);
		}
		else
		{
			if ( m_currentPageIndex == 1 )
			{
				Intent intent = new Intent(getApplicationContext(), FindMusicResult.class);
				intent.putExtra("type", FIND_BY_SINGER);
				intent.putExtra("where", searchText);
				startActivity(intent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
			else
			{
				Intent intent = new Intent(getApplicationContext(), FindMusicResult.class);
				intent.putExtra("type", FIND_BY_TITLE);
				intent.putExtra("where", searchText);
				startActivity(intent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		}
	}
	
	/**
	 * The hot list and the singer list load on background threads, while the stored songs are read
	 * synchronously from storage.
	 */
	private void getData()
	{
		getHotMusicData();
		setSingerData();
		setMyMusicData();
	}
	
	private void setSingerData()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The list is built on this worker thread. The main thread reads it only after
				// GET_SINGER_COMPLETE arrives, which follows the sort.
				m_singerList = new ArrayList<SingerContext>();
				Cursor result = m_db.rawQuery("SELECT name, sortindex FROM singer", null);
				// On an empty table the cursor is already after the last row, so the loop is
				// skipped and an empty list is posted.
				result.moveToFirst();
				while (!result.isAfterLast())
				{
					String name = result.getString(0);
					String index = result.getString(1);
					// Both columns are read before the cursor moves, so advancing early is
					// harmless.
					result.moveToNext();
					
					SingerContext sc = new SingerContext();
					sc.singername = name;
					sc.index = index;
					m_singerList.add(sc);
				}
				result.close();
				
				Collections.sort(m_singerList, new SortSingerContextHelper());
				
				// The database is used only for this one query, so it is closed once the rows are
				// read.
				m_db.close();
				
				Message msg = m_Handler.obtainMessage();
				msg.what = GET_SINGER_COMPLETE;
				m_Handler.sendMessage(msg);
			}
		}).start();
		
	}
	
	/**
	 * Orders singers by their sortindex string using String.compareTo, which compares character
	 * codes, so "#" (35) sorts before "A" (65).
	 */
	private class SortSingerContextHelper implements Comparator<SingerContext>
	{
		@Override
		public int compare(SingerContext lhs, SingerContext rhs)
		{
			return lhs.index.compareTo(rhs.index);
		}
	}
	
	private void setViewPagerData()
	{
		// 初始化滑动条
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// The cursor spans one third of the screen. With a width of 1080 px the cursor is 360 px
		// wide, so offset = (360 - 360) / 2 = 0.
		int cursorWidth = screenW / 3;
		m_Cursor.setMaxWidth(cursorWidth);

		int offset = (screenW / 3 - cursorWidth) / 2;
		m_viewPager.setOnPageChangeListener(new ViewPagerOnPageChangeListener(cursorWidth, offset, m_Cursor, this));
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		m_Cursor.setImageMatrix(matrix);

		// 初始化ViewPager
		m_listViews = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		// Pages 0 and 2 inflate the same layout separately, so findViewById(R.id.listmusic) on
		// each page returns that page's own list.
		m_listViews.add(inflater.inflate(R.layout.musiccontent_listview, null));
		m_listViews.add(inflater.inflate(R.layout.musiccontent_singer, null));
		m_listViews.add(inflater.inflate(R.layout.musiccontent_listview, null));		
		m_viewPager.setAdapter(new ViewPagerAdapter(m_listViews));
		m_viewPager.setCurrentItem(0);
		
		m_llIndex = (LinearLayout) m_listViews.get(1).findViewById(R.id.singer_index_layout);
	}
	
	/**
	 * A new adapter is built on each call. If parsing yields no rows, the list shows its
	 * empty-list message instead of the loading view.
	 */
	private void setHotMusicData(String strResult)
	{
		MusicListAdapter mlAdapter = new MusicListAdapter(this);
		mlAdapter.setOnListViewClick(onDownloadMusicClick);
		parseHotMusicJson(mlAdapter, strResult);
		
		ListView lv = (ListView) m_listViews.get(0).findViewById(R.id.listmusic);
		lv.setAdapter(mlAdapter);
		if ( mlAdapter.getCount() == 0 )
		{
			UIUtil.setEmptyView(this, lv, R.string.empty_musiclist);
		}
	}
	
	private void updateMyMusicData()
	{
		setMyMusicData();
	}
	
	/**
	 * Called from getData and again from every onResume, so page 2 reflects files added or removed
	 * by other screens. The adapter is reused and cleared rather than replaced.
	 */
	private void setMyMusicData()
	{
		ListView lv = (ListView) m_listViews.get(2).findViewById(R.id.listmusic);
		
		if ( m_mlAdapter == null )
		{
			m_mlAdapter = new MusicListAdapter(this);
		}
		else
		{
			m_mlAdapter.clearData();
		}
		m_mlAdapter.setActionIconResID(R.drawable.icon_music_mic);
		
		File[] files = StorageUitl.getMusicListsFromStorage();
		
		if ( files != null )
		{
			for(int i = 0; i < files.length; i ++)
			{
				// Each entry is built from the file name alone, and any name that
				// buildMusicContext rejects with null is left out.
				MusicContext context = MusicContext.buildMusicContext(files[i].getName());
				if ( context != null )
				{
					m_mlAdapter.addData(context);
				}				
			}
		}
		
		m_mlAdapter.setOnListViewClick(onKMusicClick);
		
		lv.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3)
			{
				showRemoveButton(true);
				
				// The long press switches every row into remove mode. Returning false leaves the
				// long click unconsumed.
				return false;
			}
		});
		
		// Detaching and reattaching the adapter forces the list to rebuild all rows after the
		// contents were cleared and refilled.
		lv.setAdapter(null);
		lv.setAdapter(m_mlAdapter);
		m_mlAdapter.notifyDataSetChanged();
		
		if ( m_mlAdapter.getCount() == 0 )
		{
			UIUtil.setEmptyView(this, lv, R.string.empty_mymusiclis);
		}
	}
	
	protected void showRemoveButton(boolean bShow)
	{
		m_mlAdapter.setShowRemoveButton(bShow);
	}
	
	private void onMessageCenter()
	{
		MessageCenterView.buildView(this, this);
	}

	private void getHotMusicData()
	{
		// A loading view is set as the list's empty view, so it is shown while the list has no
		// adapter. It stays up if the fetch returns an empty string, because then no message is
		// posted.
		ListView lv = (ListView) m_listViews.get(0).findViewById(R.id.listmusic);

		View emptyView = this.getLayoutInflater().inflate(R.layout.webloadingview, null);
		emptyView.setVisibility(View.GONE);
		((ViewGroup) lv.getParent()).addView(emptyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		lv.setEmptyView(emptyView);
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String jsonString = NetUtil.getJSONString("http://203.0.113.10/kcity/web/get_music_recomm.php");
				if (!jsonString.equals(""))
				{
					Message msg = m_Handler.obtainMessage();
					msg.what = GET_MUSIC_HOT_COMPLETE;
					msg.obj = jsonString;
					m_Handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * The response is expected to be an object with a "musicrecomm" array whose objects hold
	 * musicid, musicname and singername. Any exception stops the loop, and rows added before it
	 * stay in the adapter.
	 */
	private void parseHotMusicJson(MusicListAdapter mlAdapter, String strResult)
	{
		try
		{
			JSONObject json = new JSONObject(strResult);
			JSONArray jsonObjs = json.getJSONArray("musicrecomm");
			for (int i = 0; i < jsonObjs.length(); i++)
			{
				JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);
				MusicContext musicContext = new MusicContext();
				musicContext.id = jsonObject.getInt("musicid");
				musicContext.title = jsonObject.getString("musicname");
				musicContext.author = jsonObject.getString("singername");
				
				mlAdapter.addData(musicContext);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
 	private boolean checkMusicExist(MusicContext musicContext)
	{
		// A null song counts as not stored, which leads to a download attempt.
		return musicContext == null ? false : musicContext.checkMusicExist();
	}
 	
 	private void downloadMusicAndLyric(final MusicContext musicContext)
 	{
 		// Both statuses go back to 1 before either thread starts, so a stale 0 or -1 from an
 		// earlier pair cannot let checkDownloadFile act early.
 		m_downloadMusicStatu = 1;
 		m_downloadLyricStatu = 1;
 		m_errorFilePath = "";
 		new Thread(new Runnable()
 		{
			@Override
			public void run()
			{
				String strParKey[] = new String[2];
				String strParValue[] = new String[2];
				strParKey[0] = "musicid";
				strParKey[1] = "userid";
				strParValue[0] = String.valueOf(musicContext.id);
				strParValue[1] = String.valueOf(m_usercontext.userid);
				
				// The reply is not read. This request runs on the music thread, so the music
				// download starts only after it returns; the lyric thread does not wait for it.
				NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/set_download_incr.php", strParKey, strParValue);
				
				String urlPath = musicContext.getMusicDownloadPath();
				String storagePath = musicContext.getMusicPath();
				
				NetUtil.DownloadFile(urlPath, 
									 storagePath, 
									 DOWNLOAD_MUSIC_READ, 
									 DOWNLOAD_MUSIC_COMPLETE, 
									 m_Handler);
			}
 		}).start();
 		
 		new Thread(new Runnable()
 		{
			@Override
			public void run()
			{
				String urlPath = musicContext.getLyricDownloadPath();
				String storagePath = musicContext.getLyricPath();
				
				NetUtil.DownloadFile(urlPath, 
									 storagePath, 
									 DOWNLOAD_LYRIC_READ, 
									 DOWNLOAD_LYRIC_COMPLETE, 
									 m_Handler);
			}
 		}).start();
 	}
 	
 	private void showDownloadDialog()
 	{
 		// The content view is set on the dialog window after show(), replacing the builder's
 		// default content.
 		final View layout = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_download, null);
 		m_ProgressBar = (ProgressBar) layout.findViewById(R.id.downloadprogress);
 		m_ProgressBar.setProgress(0);
 		
 		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		builder.setIcon(null);
 		builder.setOnCancelListener(new OnCancelListener()
 		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cancelling the dialog, for example with the back key, sets the shared static
				// flag NetUtil.cancelDownload. This activity reacts in its ERROR_DONWLOAD_CANCEL
				// case.
				NetUtil.cancelDownload = true;
			}
 		});
 		m_Dialog = builder.create();
 		
 		m_Dialog.show();    	    
 	    Window window = m_Dialog.getWindow();
 	    window.setContentView(layout);
 	}
 	
 	@Override
 	protected void onDestroy()
 	{
 		super.onDestroy();
 	}
 	
 	/**
 	 * 添加索引
 	 * 
 	 * */
 	public void getIndexView()
 	{
 		// Each letter row gets the fixed height m_textIndexHeight, and dt is half the pixels left
 		// over by the integer division. For example, 545 px gives 20 px rows, 540 px used, and dt
 		// = 5 / 2 = 2.
 		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, m_textIndexHeight);
 		int density = getResources().getDisplayMetrics().densityDpi;
 		int dt = (m_layoutTotalHeight - m_textIndexHeight * m_strIndex.length) / 2;
 		ListView lv = (ListView) m_listViews.get(1).findViewById(R.id.singer_list);
 		TextView tv_show = (TextView) m_listViews.get(1).findViewById(R.id.singer_current_index);
 		
 		// Letters use 7 dp, or 5 dp on screens of 400 dpi and above.
 		int fontsize = UIUtil.dip2px(this, 7);
 		if(density >= 400 )
 		{
 			fontsize = UIUtil.dip2px(this, 5);
 		}
 		
 		for (int i = 0; i < m_strIndex.length; i++)
 		{
 			TextView tv = new TextView(this);
 			tv.setLayoutParams(params);
 			tv.setText(m_strIndex[i]);
 			tv.setTextColor(Color.parseColor("#434343"));
 			tv.setSingleLine(true);
 			tv.setBackgroundDrawable(null);
 			tv.setPadding(10, 0, 10, 0);
 			m_llIndex.addView(tv);
 			
 			tv.setTextSize(fontsize);
 		}
 		tv_show.setVisibility(View.INVISIBLE);
 		
 		// The touch y is shifted by dt and divided by the row height. For example, y = 105 gives
 		// (105 - 2) / 20 = 5, which selects "E". A touch just above the first row gives a small
 		// negative y that the int cast truncates to 0, so it selects "#". Nothing scrolls before
 		// the singer adapter is set.
 		m_llIndex.setOnTouchListener(new OnTouchListener()
 		{

 			@Override
 			public boolean onTouch(View v, MotionEvent event)
 			{
 				SingerListAdapter sla = (SingerListAdapter) lv.getAdapter();
 				float y = event.getY() - dt;
 				int index = (int) (y / m_textIndexHeight);
 				if (sla != null && index > -1 && index < m_strIndex.length)
 				{
 					String key = m_strIndex[index]; 
 					if (sla.getSelector().containsKey(key))
 					{
 						int pos = sla.getSelector().get(key);
 						// The adapter's selector positions do not count list headers, so the
 						// header count is added to land on the right row.
 						if (lv.getHeaderViewsCount() > 0)
 						{
 							lv.setSelectionFromTop(pos + lv.getHeaderViewsCount(), 0);
 						}
 						else
 						{
 							lv.setSelectionFromTop(pos, 0);
 						}
 						tv_show.setVisibility(View.VISIBLE);
 						tv_show.setText(m_strIndex[index]);
 					}
 					// "#" always scrolls to the top, whether or not the selector has an entry for
 					// it.
 					if(key.equals("#"))
 					{
 						lv.setSelectionFromTop(0, 0);
 					}
 				}
 				switch (event.getAction())
 				{
 				case MotionEvent.ACTION_DOWN:
 					m_llIndex.setBackgroundColor(Color.parseColor("#e0606060"));
 					break;

 				case MotionEvent.ACTION_UP:
 					m_llIndex.setBackgroundColor(Color.parseColor("#00ffffff"));
 					tv_show.setVisibility(View.INVISIBLE);
 					break;

 				default:
 					break;
 				}
 				// Returning true keeps the move and up events coming to this listener, so sliding
 				// a finger along the index keeps updating the selection.
 				return true;
 			}
 		});
 	}
	
	@Override
	protected void onResume()
	{
		
		// Refreshes the stored-songs page each time the screen returns to the front, including the
		// first start, where getData has already filled it once.
		setMyMusicData();
		super.onResume();
	}
	
	@Override
	public void onPageSelected(int pageIndex)
	{		
		m_currentPageIndex = pageIndex;
		// Page 1 gets the singer-name hint, and pages 0 and 2 share the song-title hint, which
		// matches the search type onFindMusic picks for each page.
		switch(pageIndex)
		{
			case 0:
				m_etSearch.setHint("请输入歌曲名称...");
				break;
			case 1:
				m_etSearch.setHint("请输入歌手名字...");
				break;
			case 2:
				m_etSearch.setHint("请输入歌曲名称...");
				break;
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int pageIndex)
	{
		// Any scroll-state change hides the letter overlay and clears the index background, so a
		// swipe that starts during an index touch does not leave them shown.
		TextView tv_show = (TextView) m_listViews.get(1).findViewById(R.id.singer_current_index);
		m_llIndex.setBackgroundColor(Color.parseColor("#00ffffff"));
		tv_show.setVisibility(View.INVISIBLE);
	}
	
	private boolean checkUser()
	{
		boolean result = true;

		// An empty account or password opens the login screen and returns false, so the caller
		// skips its own navigation.
		if (Preferences.Get(this, "account").equals("") || Preferences.Get(this, "password").equals(""))
		{
			Intent intent = new Intent("com.dalrotro.activities.UserLogin");
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			
			result = false;
		}

		return result;
	}
	
	/**
	 * Does nothing until neither file is still in progress (1). After that, a music failure deletes
	 * the music file and its partner. A finished music refreshes the list and offers to sing,
	 * whatever the lyric's outcome (its failure has its own message). The download dialog is
	 * closed in every case except the early return.
	 */
	private void checkDownloadFile()
	{
		if ( m_downloadLyricStatu == 1 || m_downloadMusicStatu == 1 )
		{
			return;
		}
		else
		{
			// Only a music failure lands here; a pair where only the lyric failed keeps the music.
			if ( m_downloadMusicStatu != 0 )
			{
				String pairedFilePath = "";
				
				if ( m_errorFilePath.endsWith("krc") )
				{
					pairedFilePath = m_errorFilePath.replace("krc", "mp3").replace("Lyric", "Kmusic");
				}
				else if ( m_errorFilePath.endsWith("mp3") )
				{
					// For example, a failed ".../Kmusic/song.mp3" gives the partner
					// ".../Lyric/song.krc".
					pairedFilePath = m_errorFilePath.replace("mp3", "krc").replace("Kmusic", "Lyric");
				}
				
				StorageUitl.removeFile(m_errorFilePath);
				StorageUitl.removeFile(pairedFilePath);
			}
			else
			{
				updateMyMusicData();
				showMusicOpDialog("歌曲下载完成，您要进行什么操作？");
			}
		}
		
		m_Dialog.dismiss();
	}
	
	/**
	 * 演唱还是下次
	 * 
	 * */
	private FlatDialogView m_fdvMusicOp = null;
	/**
	 * The dialog is created once and reused. Its text, button labels, type and listener are set on
	 * every call, and the buttons are set after show().
	 */
	private void showMusicOpDialog(String message)
	{
		if ( m_fdvMusicOp == null )
		{
			m_fdvMusicOp = new FlatDialogView(this, R.style.notitledialog, R.layout.dialog_flatview);
		}
		
		m_fdvMusicOp.setContentText(message);		
		m_fdvMusicOp.show();
		m_fdvMusicOp.SetButtonsText("演唱", "下次", null);
		m_fdvMusicOp.setButtonsType(FlatDialogView.BUTTON_TYPE_2);
		m_fdvMusicOp.setButtonsListener(m_fdblMusicOp);
	}
	
	/**
	 * Only the OK button of the two-button layout acts; the other callbacks do nothing.
	 */
	private FlatDialogButtonListener m_fdblMusicOp = new FlatDialogButtonListener()
	{				
		@Override
		public void OnButtons1_OK_Click(String message)
		{

		}

		@Override
		public void OnButtons2_OK_Click()
		{
			// m_currentMusicContext is set by each tap on a recommended song, so "sing" opens the
			// song that was just downloaded or found already stored.
			if ( m_currentMusicContext != null )
			{
				Intent intent = new Intent(getApplicationContext(), KMusic.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable(PAR_KEY, m_currentMusicContext);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		}

		@Override
		public void OnButtons2_CANCEL_Click()
		{

		}

		@Override
		public void OnButtons3_OK_Click()
		{

		}

		@Override
		public void OnButtons3_NEUTRAL_Click()
		{

		}

		@Override
		public void OnButtons3_CANCEL_Click()
		{

		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The key always passes on to the default handling.
		if ( keyCode == KeyEvent.KEYCODE_BACK && m_Dialog != null && m_Dialog.isShowing())
		{
			System.out.println("NetUtil.cancelDownload=" + NetUtil.cancelDownload);
		}
		return super.onKeyDown(keyCode, event);
	}
}
