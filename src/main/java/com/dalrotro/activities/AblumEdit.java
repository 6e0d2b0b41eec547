/*
 * Lets the user change which songs are in an existing album. The album id and name and a JSON list
 * of the user's uploaded songs arrive as intent extras, and the user id comes from preferences.
 * setData builds two list adapters: one for songs already in the album and one for uploaded songs
 * that can still be added. A background request fetches the album's songs. m_Handler receives the
 * reply on the main thread, fills the album list, and then setMusicList fills the candidate list.
 * Tapping a row's action icon goes through onMusiClick, which checks the size limits and sends an
 * add or delete request without waiting for the reply.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotro.adapters.MusicCheckListAdapter;
import com.dalrotro.adapters.MusicSelectListAdapter;
import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.UIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AblumEdit extends Activity {

	private final static int ADD_ABLUM_COMPLETE = 1;
	private final static int GET_ABLUM_MUSIC_COMPLETE = 2;

	/**
	 * Numeric user id parsed from the "userid" preference in onCreate; every request sends it.
	 */
	private int m_userid;
	/**
	 * Raw JSON text from the "json" extra; setMusicList reads its "uploadmusic" array as the pool
	 * of songs that could be added.
	 */
	private String json;
	/**
	 * Album id from the "ablumid" extra, 0 when the extra is absent; the fetch, add and delete
	 * requests all send it.
	 */
	private long m_ablumID;
	private String m_ablumName;

	/**
	 * Holds the songs currently in the album; its rows carry the DEL action, and its count is what
	 * the 2 to 16 size limits check.
	 */
	private MusicSelectListAdapter m_mlAdapterReduce;
	/**
	 * Holds uploaded songs that are not in the album; its rows carry the ADD action.
	 */
	private MusicSelectListAdapter m_mlAdapterAdd;

	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there and may touch views and adapters; worker threads only post their
	 * replies here.
	 */
	private Handler m_Handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ADD_ABLUM_COMPLETE:
				onAddComplete(msg.obj);
				break;
			case GET_ABLUM_MUSIC_COMPLETE:
				// Control falls through into default, which only breaks, so nothing else runs for
				// this message.
				onGetAblumMusicComplete(msg.obj);
			default:
				break;
			}
		}

	};
	
	ImageView m_btnBack;
	Button m_btnAdd;
	Button m_btnDel;	
	EditText m_etAblumName;
	TextView m_tvTitle;
	TextView m_tvHelp;

	ListView m_listviewReduce;
	ListView m_listviewAdd;
	
	private OnListViewClick onMusiClick = new OnListViewClick() {

		@Override
		public boolean OnListViewItemClick(Object object, int type) {
			
			MusicContext mc = (MusicContext) object;
			
			// Adding needs fewer than 16 songs already in the album: at 15 the add goes through
			// and makes 16, and at 16 it is refused, so this screen never grows an album past 16.
			if (type == MusicSelectListAdapter.ADD) {	// 添加

				if(m_mlAdapterReduce.getCount() >= 16)
				{
					showMessageDialog(R.string.error_ablumedit_musictoomuch);
					return false;
				}
				else
				{
					// The server call runs on its own thread and its reply is ignored, so the
					// local list changes at once whatever the server answers.
					addAblumMusic(mc.id);
					m_mlAdapterReduce.addData(mc);
				}
				
			} else if(type == MusicSelectListAdapter.DEL) {	// 移除

				// Removing needs at least 3 songs: at 3 the song is removed and 2 remain, and at 2
				// it is refused.
				if(m_mlAdapterReduce.getCount() <= 2)
				{
					showMessageDialog(R.string.error_ablumedit_musictoofew);
					return false;
				}
				else
				{
					delAblumMusic(mc.id);
					// The removed song is offered again in the candidate list so it can be added
					// back.
					m_mlAdapterAdd.addData(mc);
				}
			}

			// Returns false only for the refused cases above, after their dialog has been shown.
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Flash.openActivities.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ablum_edit);
		// Keeps the soft keyboard hidden; the only text field is disabled in setData anyway.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		json = getIntent().getStringExtra("json");
		m_ablumID = getIntent().getLongExtra("ablumid", 0);
		m_ablumName = getIntent().getStringExtra("ablumname");

		initView();
		setListener();
		
		// Must come before setData, because getAblumMusic copies m_userid into its request when
		// called; parseInt throws NumberFormatException if the stored value is not a decimal
		// integer.
		m_userid = Integer.parseInt(Preferences.Get(this, "userid"));
		setData();
	}

	protected void onAddComplete(Object obj) {
		String r = (String) obj;
		// "0" means success and any other non-empty reply means failure; both outcomes close the
		// screen after the dialog.
		if (r.equals("0")) {
			UIUtil.showMessageDialog(this.getApplicationContext(),
					this.getLayoutInflater(), R.string.addablumsuccess,
					0);

			this.finish();
		} else {
			UIUtil.showMessageDialog(this.getApplicationContext(),
					this.getLayoutInflater(), R.string.addablumerror,
					0);
			this.finish();
		}
	}

	private void setData() {
		
		// 初始化界面
		m_etAblumName.setText(m_ablumName);
		// The name is shown read-only, so this screen only changes the album's songs.
		m_etAblumName.setEnabled(false);
		m_tvTitle.setText("《" + m_ablumName + "》");

		
		m_mlAdapterReduce = new MusicSelectListAdapter(this);
		m_mlAdapterReduce.setOnListViewClick(onMusiClick);
		m_mlAdapterReduce.setActionIconResID(R.drawable.icon_remove);
		m_mlAdapterReduce.setActoinType(MusicSelectListAdapter.DEL);
		m_listviewReduce.setAdapter(m_mlAdapterReduce);
		
		m_mlAdapterAdd = new MusicSelectListAdapter(this);
		m_mlAdapterAdd.setOnListViewClick(onMusiClick);
		m_mlAdapterAdd.setActionIconResID(R.drawable.icon_add);
		m_mlAdapterAdd.setActoinType(MusicSelectListAdapter.ADD);
		m_listviewAdd.setAdapter(m_mlAdapterAdd);
		
		// Both lists stay empty until the reply reaches m_Handler.
		getAblumMusic();
		
	}

	private void setMusicList() {
		try {

			// The extra is parsed again on each call; if parsing fails the stack trace is printed
			// and nothing is added, but notifyDataSetChanged below still runs.
			JSONObject jsonObj = new JSONObject(json);
			JSONArray jsonObjs = jsonObj.getJSONArray("uploadmusic");
			for (int i = 0; i < jsonObjs.length(); i++) {
				jsonObj = (JSONObject) jsonObjs.opt(i);
				int id = jsonObj.getInt("musicid");
				// Relies on the album adapter already holding the album's songs;
				// onGetAblumMusicComplete calls this only after filling it, so a song is never
				// offered twice.
				if(m_mlAdapterReduce.checkExist(id) == false)
				{
					MusicContext musicContext = new MusicContext();
					musicContext.title = jsonObj.getString("musicname");
					musicContext.author = jsonObj.getString("singername");
					musicContext.id = jsonObj.getInt("musicid");
					m_mlAdapterAdd.addData(musicContext);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		m_mlAdapterAdd.notifyDataSetChanged();
	}

	private void setListener() {
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		m_btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAdd();
			}
		});
		
		m_btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDel();
			}
		});
	}
	
	/**
	 * Mode 0 shows the candidate list and mode 1 shows the album list, and the active button gets
	 * the red background; any other value changes nothing. initView starts in the same state as
	 * mode 1.
	 */
	private void changeMode(int mode)
	{
		if(mode == 0)
		{
			m_btnAdd.setBackgroundResource(R.drawable.button_red_selector);
			m_btnDel.setBackgroundResource(R.drawable.pushbutton_seletor);
			m_tvHelp.setText("提示：专辑还可以收录以下单曲");
			m_listviewAdd.setVisibility(View.VISIBLE);
			m_listviewReduce.setVisibility(View.INVISIBLE);
		}
		else if(mode == 1)
		{
			m_btnAdd.setBackgroundResource(R.drawable.pushbutton_seletor);
			m_btnDel.setBackgroundResource(R.drawable.button_red_selector);
			m_tvHelp.setText("提示：专辑包含下列歌曲，点击移出按钮移出单曲");
			m_listviewAdd.setVisibility(View.INVISIBLE);
			m_listviewReduce.setVisibility(View.VISIBLE);
		}
	}
	
	private void onAdd() {
		changeMode(0);
	}
	
	private void onDel() {		
		changeMode(1);
	}
	
	protected void onOK() {
		
		if(m_etAblumName.getText().toString().equals("") == false)
		{
		
			MusicCheckListAdapter mcla = (MusicCheckListAdapter) m_listviewReduce
					.getAdapter();
			MusicContext[] mc = mcla.getSelectedItem();
			int nSelected = 0;
			StringBuilder sb = new StringBuilder();
			for (MusicContext musicContext : mc) {
				if (musicContext != null) {
					nSelected++;
					sb.append(String.valueOf(musicContext.id) + ",");
				}
			}
	
			if (nSelected < 2) {
				UIUtil.showMessageDialog(this.getApplicationContext(),
						this.getLayoutInflater(), R.string.requestmusiccount,
						0);
			}else
			{
				addAblum(sb.toString());		
			}
		}
		else
		{
			UIUtil.showMessageDialog(this.getApplicationContext(),
					this.getLayoutInflater(), R.string.requestablumname,
					0);
		}
	}

	private void initView() {
		
		m_btnBack = (ImageView) findViewById(R.id.editablum_btnback);
		m_listviewReduce = (ListView) findViewById(R.id.ablum_list_reduce);
		m_listviewAdd = (ListView) findViewById(R.id.ablum_list_add);
		m_btnAdd = (Button) findViewById(R.id.editablum_addmusic);
		m_btnDel = (Button) findViewById(R.id.editablum_delmusic);	
		m_etAblumName = (EditText) findViewById(R.id.editablum_name);
		m_tvTitle = (TextView) findViewById(R.id.editablum_title);
		m_tvHelp = (TextView) findViewById(R.id.editablum_descript_title);
		
		m_btnDel.setBackgroundResource(R.drawable.button_red_selector);
		m_listviewReduce.setVisibility(View.VISIBLE);
		m_listviewAdd.setVisibility(View.INVISIBLE);
		
	}

	private void addAblum(String szDetail) {
		// The request runs on a new thread with userid, the name field and the given details
		// string. An empty reply is dropped, so no dialog appears and the screen stays open.
		final String szUrl = "http://203.0.113.10/kcity/web/set_user_ablum_reg.php";
		final String[] keys = new String[3];
		final String[] vals = new String[3];
		keys[0] = "userid";
		keys[1] = "ablumname";
		keys[2] = "ablumdetails";
		vals[0] = String.valueOf(m_userid);
		vals[1] = m_etAblumName.getText().toString();
		vals[2] = szDetail;

		new Thread(new Runnable() {

			@Override
			public void run() {

				String strResult = NetUtil.getJSONStringByParams(szUrl, keys, vals);
				
				if (strResult.equals("") == false) {
					Message msg = m_Handler.obtainMessage();
					msg.what = ADD_ABLUM_COMPLETE;
					msg.obj = strResult;
					m_Handler.sendMessage(msg);
				}

			}

		}).start();
	}
	
	private void getAblumMusic() {
		
		final String szUrl = "http://203.0.113.10/kcity/web/get_user_ablum_music.php";
		
		final String[] keys = new String[2];
		final String[] vals = new String[2];
		keys[0] = "userid";
		keys[1] = "ablumid";
		vals[0] = String.valueOf(m_userid);
		vals[1] = String.valueOf(m_ablumID);
		

		new Thread(new Runnable() {

			@Override
			public void run() {

				// Unlike addAblum, the reply is posted even when it is empty;
				// onGetAblumMusicComplete decides whether to use it.
				String strResult = NetUtil.getJSONStringByParams(szUrl, keys, vals);

				Message msg = m_Handler.obtainMessage();
				msg.what = GET_ABLUM_MUSIC_COMPLETE;
				msg.obj = strResult;
				m_Handler.sendMessage(msg);
			}

		}).start();
	}
	
	protected void onGetAblumMusicComplete(Object obj) {
		
		String strResult = (String) obj;
		// A reply whose text lacks "ablummusic" is ignored completely, which leaves both lists
		// empty.
		if(strResult.contains("ablummusic"))
		{
			try {
				JSONObject jsonObj = new JSONObject(strResult);
				JSONArray jsonObjs = jsonObj.getJSONArray("ablummusic");
				for (int i = 0; i < jsonObjs.length(); i++) {

					MusicContext musicContext = new MusicContext();
					jsonObj = (JSONObject) jsonObjs.opt(i);
					musicContext.title = jsonObj.getString("musicname");
					musicContext.author = jsonObj.getString("singername");
					musicContext.id = jsonObj.getInt("musicid");
					// If an entry fails to parse, the songs added before it stay and
					// notifyDataSetChanged is skipped, but setMusicList still runs after the
					// catch.
					m_mlAdapterReduce.addData(musicContext);
				}

				m_mlAdapterReduce.notifyDataSetChanged();

			} catch (Exception e) {
				e.printStackTrace();
			}
			setMusicList();
		}
		
	}

	/**
	 * Passes the activity itself as the context, whereas the other dialog calls here use the
	 * application context.
	 */
	private void showMessageDialog(int resID) {
		UIUtil.showMessageDialog(this, this.getLayoutInflater(), resID,
				0);
	}

	private void delAblumMusic(final int musicID) {
		final String szUrl = "http://203.0.113.10/kcity/web/set_user_ablum_music_del.php";
		
		final String[] keys = new String[3];
		final String[] vals = new String[3];
		keys[0] = "userid";
		keys[1] = "ablumid";
		keys[2] = "musicid";
		vals[0] = String.valueOf(m_userid);
		vals[1] = String.valueOf(m_ablumID);
		vals[2] = String.valueOf(musicID);
		

		new Thread(new Runnable() {

			@Override
			public void run() {
				
				// The reply is discarded, and the local list is not rolled back if the server
				// refuses the change.
				NetUtil.getJSONStringByParams(szUrl, keys, vals);
			}

		}).start();
		
	}

	private void addAblumMusic(final int musicID) {
		final String szUrl = "http://203.0.113.10/kcity/web/set_user_ablum_music_add.php";
		
		final String[] keys = new String[3];
		final String[] vals = new String[3];
		keys[0] = "userid";
		keys[1] = "ablumid";
		keys[2] = "musicid";
		vals[0] = String.valueOf(m_userid);
		vals[1] = String.valueOf(m_ablumID);
		vals[2] = String.valueOf(musicID);
		

		new Thread(new Runnable() {

			@Override
			public void run() {
				
				NetUtil.getJSONStringByParams(szUrl, keys, vals);
			}

		}).start();
	}
	
}
