/*
 * Lets the user name a new album and choose songs for it from a list passed in as JSON. onCreate
 * fills a checkable list from the intent's "uploadmusic" array. On OK the name and selection are
 * checked, and the chosen song IDs are posted to a web endpoint on a background thread. The reply
 * returns through m_Handler to the main thread, which shows a result dialog and closes the screen.
 */
package com.dalrotro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dalrotro.adapters.MusicCheckListAdapter;
import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.UIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class AblumAdd extends Activity {
	RelativeLayout m_btnBack;
	Button m_btnOK;
	EditText m_etAblumName;
	ListView m_listview;
    private static final int ADD_ABLUM_COMPLETE = 1;
    /**
     * Created during field initialization on the main thread, so handleMessage runs there and can
     * touch views.
     */
    private Handler m_Handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ADD_ABLUM_COMPLETE:
                    onAddComplete(msg.obj);
                    break;
            }
        }
    };
    private int m_userid;
    private String json;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Flash.openActivities.add(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ablum_add);
		// Must hold an object with an "uploadmusic" array; setMusicList parses it.
		json = getIntent().getStringExtra("json");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initView();
		setListener();
		// A missing or non-numeric stored user ID makes parseInt throw NumberFormatException here.
		m_userid = Integer.parseInt(Preferences.Get(this, "userid"));
		setData();
	}
    
    protected void onAddComplete(Object obj) {
    	// The server replies "0" on success; any other text counts as an error, and both cases
    	// close the screen.
    	if (((String)obj).equals("0")){
    		UIUtil.showMessageDialog(getApplicationContext(),getLayoutInflater(),R.string.addablumsuccess, 0);
    		finish();
    	}else{
    		UIUtil.showMessageDialog(getApplicationContext(),getLayoutInflater(),R.string.addablumerror, 0);
    		finish();
    	}
	}

	private void setData() {
		setMusicList();
	}

	private void setMusicList(){
		MusicCheckListAdapter mlAdapter = new MusicCheckListAdapter(this);
    	try {
			JSONArray jsonObjs = new JSONObject(json).getJSONArray("uploadmusic");
			// Each entry needs musicname, singername and musicid; a malformed entry stops the
			// loop, entries read so far stay, and the adapter is still attached.
			for (int i = 0; i < jsonObjs.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonObjs.opt(i);
				MusicContext musicContext = new MusicContext();
				musicContext.title = jsonObject.getString("musicname");
				musicContext.author = jsonObject.getString("singername");
				musicContext.id = jsonObject.getInt("musicid");
				mlAdapter.addData(musicContext);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	m_listview.setAdapter(mlAdapter);
	}

	private void setListener() {
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		m_btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onOK();
			}
		});
	}

	protected void onOK() {
		if (!m_etAblumName.getText().toString().equals("")) {
	    	MusicCheckListAdapter mcla = (MusicCheckListAdapter) (m_listview.getAdapter());
	    	MusicContext[] mc = mcla.getSelectedItem();
	    	StringBuilder sb = new StringBuilder();
	    	int nSelected = 0;
	    	// Unselected slots are null; selected IDs are joined with a trailing comma, so IDs 3
	    	// and 7 give "3,7,".
	    	for (MusicContext musicContext : mc) {
	    		if (musicContext != null){
	    			nSelected++;
	    			sb.append(musicContext.id + ",");
	    		}
	    	}
	    	// At least two songs are needed; with fewer, a dialog is shown and nothing is sent.
	    	if (nSelected < 2) {
				UIUtil.showMessageDialog(getApplicationContext(),getLayoutInflater(),R.string.requestmusiccount, 0);
				return;
			}
	    	addAblum(sb.toString());
		}else{
			UIUtil.showMessageDialog(getApplicationContext(),getLayoutInflater(),R.string.requestablumname, 0);
		}
	}

	private void initView() {
		m_btnBack = (RelativeLayout) findViewById(R.id.addablum_btnback);
		m_listview = (ListView) findViewById(R.id.addablum_uploadlist);
		
		m_btnOK = (Button) findViewById(R.id.addablum_ok);
		m_etAblumName = (EditText) findViewById(R.id.addablum_name);
	}
	
    private void addAblum(final String detail) {
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				String[] keys = new String[3];
				String[] vals = new String[3];
				keys[0] = "userid";
				keys[1] = "ablumname";
				keys[2] = "ablumdetails";
				vals[0] = String.valueOf(m_userid);
				vals[1] = m_etAblumName.getText().toString();
				vals[2] = detail;
            	// Runs off the main thread; if the reply is empty no message is posted, so the
            	// screen stays open with no feedback.
            	String jsonString = NetUtil.getJSONStringByParams("http://203.0.113.10/kcity/web/set_user_ablum_reg.php",keys, vals);
                if (!jsonString.equals("")){
                	Message msg = m_Handler.obtainMessage();
                    msg.what = ADD_ABLUM_COMPLETE;
                    msg.obj = jsonString;
                    m_Handler.sendMessage(msg);
                }
			}
		}).start();
    }
}
