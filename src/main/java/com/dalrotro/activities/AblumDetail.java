/*
 * Shows the songs of one album and starts playback. The album ID, name and owner user ID come from
 * the intent, an empty adapter is attached, and the song list is fetched on a background thread.
 * m_Handler carries the reply to the main thread, where it is parsed into the adapter. Tapping a
 * song opens Player with that song, and the Play button opens Player with the whole album.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotro.adapters.AblumMusicListAdapter;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.UIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AblumDetail extends Activity {
	private String json;
	private String m_ablumName;
	private long m_ablumID;
    private AblumMusicListAdapter m_mlAdapter;
    private int m_userid;
    ImageView m_btnBack;
	ListView m_listview;
	TextView m_tvTitle;
	Button m_btnPlay;
    private static final int ADD_ABLUM_COMPLETE = 1;
    private static final int GET_ABLUM_MUSIC_COMPLETE = 2;
    /**
     * Built on the main thread, so the reply is parsed and the adapter updated on the UI thread.
     */
    private Handler m_Handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_ABLUM_MUSIC_COMPLETE:
                	onGetAblumMusicComplete(msg.obj);
                    break;
            }
        }
    };
	
	
    /**
     * The adapter passes back the tapped item, which must be a MusicContext; returning true
     * reports the click as handled.
     */
    private OnListViewClick onMusiClick = new OnListViewClick() {
		
		@Override
		public boolean OnListViewItemClick(Object object, int type) {
			MusicContext mc = (MusicContext)object;
			onPlay(mc);
			return true;
		}
	};
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Flash.openActivities.add(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ablum_detaillist);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		json = getIntent().getStringExtra("json");
		// Missing extras default to album ID 0 and, below, owner user ID 0.
		m_ablumID = getIntent().getLongExtra("ablumid", 0);
		m_ablumName = getIntent().getStringExtra("ablumname");
		initView();
		setListener();
		// Must be set before setData, because getAblumMusic sends it to the server.
		m_userid = getIntent().getIntExtra("ownuserid", 0);
		setData();
	};
	
	private void setData() {
		// The name is wrapped in 《》 brackets; a missing name shows as "null".
		m_tvTitle.setText("《" + m_ablumName + "》");
		m_mlAdapter = new AblumMusicListAdapter(this);
		m_mlAdapter.setOnListViewClick(onMusiClick);
		m_listview.setAdapter(m_mlAdapter);
		getAblumMusic();
	}

	private void setListener() {
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		m_btnPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onPlay();
			}
		});
	}

	private void onPlay() {
		onPlayAblum();
	}

	private void initView() {
		m_btnBack = (ImageView) findViewById(R.id.ablumdetail_btnback);
		m_listview = (ListView) findViewById(R.id.ablumdetail);
		m_btnPlay = (Button) findViewById(R.id.ablumdetail_play);
		m_tvTitle = (TextView)findViewById(R.id.editablum_title);
	}
	
	private void getAblumMusic() {
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				String[] keys = new String[2];
				String[] vals = new String[2];
				keys[0] = "userid";
				keys[1] = "ablumid";
				vals[0] = String.valueOf(m_userid);
				vals[1] = String.valueOf(m_ablumID);
            	String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/get_user_ablum_music.php",keys, vals);
            	// The reply is posted even when empty; onGetAblumMusicComplete then ignores it
            	// because it lacks "ablummusic".
            	Message msg = m_Handler.obtainMessage();
                msg.what = GET_ABLUM_MUSIC_COMPLETE;
                msg.obj = jsonString;
                m_Handler.sendMessage(msg);
			}
		}).start();
    }

	protected void onGetAblumMusicComplete(Object obj) {
		String strResult = (String) obj;
        // Parses only replies that contain the array key; if an entry fails, the songs added so
        // far stay but notifyDataSetChanged is skipped.
        if (strResult.contains("ablummusic")) {
        	try {
        		JSONArray jsonObjs = new JSONObject(strResult).getJSONArray("ablummusic");
            	for (int i = 0; i < jsonObjs.length(); i++) {
    				JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);
    				MusicContext musicContext = new MusicContext();
    				musicContext.title = jsonObject.getString("musicname");
    				musicContext.author = jsonObject.getString("singername");
    				musicContext.id = jsonObject.getInt("musicid");
    				m_mlAdapter.addData(musicContext);
    			}
            	m_mlAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
        }
	}


	private void showMessageDialog(int resID) {
        LayoutInflater inflater = getLayoutInflater();
        UIUtil.showMessageDialog(this, inflater, resID, 0);
    }
    protected void onPlay(Object object) {
        MusicContext musicContext = (MusicContext)object;
        // Marks the song as online on the adapter's own object, then passes it as a Parcelable
        // along with the user ID.
        musicContext.online = 1;
        Intent intent = new Intent(getApplicationContext(), Player.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.dalrotro.activities.Player", musicContext);
        bundle.putInt("userid", m_userid);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }
    
    protected void onPlayAblum() {
        // Passes the album ID, name and user ID rather than a single song, so Player receives the
        // whole album.
        Intent intent = new Intent(getApplicationContext(), Player.class);
        Bundle bundle = new Bundle();
        bundle.putLong("ablumid", m_ablumID);
        bundle.putString("ablumname", m_ablumName);
        bundle.putInt("userid", m_userid);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }
}
